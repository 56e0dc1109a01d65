/*
 * Decides whether the SDK is licensed by combining a cached local verdict with a background server
 * check. init restores the last check time and domain list from private SharedPreferences.
 * authorize, or isAuthorized (which setCredentials calls), first matches the page domain against
 * that cached list. Once the cache window has passed, it starts a thread that posts either the app
 * identifier or the signed credentials to the auth endpoint. Both request paths write the response
 * and timestamp back to the cache and update authState, which later calls read. init must run
 * first, because without a context no server check ever starts.
 */
package video.movieous.media.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.movieous.media.ULog;
import video.movieous.media.base.util.HttpRequest;
import video.movieous.media.base.util.SystemInfo;
import video.movieous.media.base.util.Utils;

public class AuthManager {
    private Context context;
    private String url;
    private String domains;
    private LicenseGrade grade;

    /**
     * While false, authorize skips every check and always reports success.
     */
    private static boolean authEnabled = true;
    /**
     * Written by the calling thread and by the background auth threads; a server result only shows
     * up on a later call.
     */
    private AuthState authState = AuthState.UnCheck;
    private AuthListener listener;
    /**
     * Zero means not yet computed; isCacheExpired fills it once from whatever authState holds at
     * that moment.
     */
    private long cacheDuration;
    /**
     * Epoch millis of the last server answer. It stays zero on a fresh install, so the first check
     * always counts as expired.
     */
    private long lastCheckTime = 0;

    private String appId;
    private String sign;
    private String source;
    /**
     * True when a Player sign was settled locally; isAuthorized then returns the stored state
     * without any network request.
     */
    private boolean skipServerCheck;

    /**
     * authorize treats UnCheck like Authorized, so only UnAuthorized makes it return false.
     */
    private enum AuthState {
        UnCheck,  // 初始状态，前置准备，获取缓存等，状态稍后还要继续由authorize进行核对
        Authorized,
        UnAuthorized,
    }

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * lazily.
     */
    private static class SingletonHolder {
        private static final AuthManager INSTANCE = new AuthManager();
    }

    public synchronized static AuthManager getInstance() {
        return AuthManager.SingletonHolder.INSTANCE;
    }

    /**
     * Only the first call with a non-null context has any effect. Both cached values are stored as
     * Base64 of plain text.
     */
    public void init(Context appCtx) {
        if (context != null || appCtx == null) {
            return;
        }
        context = appCtx.getApplicationContext();
        authState = AuthState.UnCheck;
        SharedPreferences authCache = context.getSharedPreferences("movieous", Context.MODE_PRIVATE);
        String tsBase64 = authCache.getString("ts", "");
        String domainsBase64 = authCache.getString("domainList", "");
        if (!"".equals(tsBase64)) {
            byte[] bs = Base64.decode(tsBase64, Base64.DEFAULT);
            // The decoded text is parsed as a decimal millisecond count.
            lastCheckTime = Long.valueOf(new String(bs));
        }
        if (!TextUtils.isEmpty(domainsBase64)) {
            byte[] bs = Base64.decode(domainsBase64, Base64.DEFAULT);
            domains = new String(bs);
        }
    }

    /**
     * For the Player source, verifySign returns false when it has already decided locally, so no
     * server round trip follows. appId must be assigned before verifySign runs, because verifySign
     * compares against it.
     */
    public void setCredentials(String appId, String sign, String source) {
        this.appId = appId;
        this.sign = sign;
        this.source = source;
        if (isPlayerSource()) {
            this.skipServerCheck = !verifySign(sign);
        }
        isAuthorized(); // 更新网络请求状态
    }

    public LicenseGrade getGrade() {
        return grade;
    }

    /**
     * With no URL, authorize takes the signed-credential path.
     */
    public boolean isAuthorized() {
        if (skipServerCheck) {
            return authState == AuthState.Authorized;
        } else {
            return authorize(null, null);
        }
    }

    /**
     * Returns immediately with the local verdict, while any server check runs later on another
     * thread. An empty url parses the cache as a sign response and starts the sign task; otherwise
     * the listener is kept and the app-id task runs.
     */
    public boolean authorize(String url, AuthListener listener) {
        if (!authEnabled) {
            authState = AuthState.Authorized;
            return true;
        }
        this.url = Utils.getDomain(url);
        // 已有缓存则参考历史纪录进行校验
        authState = checkDomain(domains, this.url);
        // 本地校验通过后, 需要启动异步任务, 发起后台校验, 无法在当前进程返回
        if (TextUtils.isEmpty(url)) {
            startAuthTask(true);
        } else {
            this.listener = listener;
            startAuthTask(false);
        }
        return authState != AuthState.UnAuthorized;
    }

    private boolean isPlayerSource() {
        return "Player".equals(source);
    }

    /**
     * Does nothing before init or while the cache window is still open.
     */
    private void startAuthTask(Boolean useSign) {
        if (context != null && isCacheExpired()) {
            if (useSign) {
                new Thread(signAuthTask).start();
            } else {
                new Thread(networkAuthTask).start();
            }
        }
    }

    /**
     * A 200 response is matched against the current domain, a 401 rejects, and any other status
     * resets to UnCheck. The timestamp and body are saved in every one of these cases, so for a
     * non-200 answer the body saved is empty.
     */
    private void fetchAuthFromServer() {
        String appId = getAppId();
        // Before init, getAppId returns "", so no request is sent.
        if ("".equals(appId)) {
            return;
        }

        String authApi = "https://sdkauth.example/api/shortvideo/authv2";
        String uri = authApi + "?appid=" + appId;
        try {
            URL requestUrl = new URL(uri);
            HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();
            conn.setRequestMethod("POST");
            String result = "";
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream inputStream = conn.getInputStream();
                result = readStream(inputStream);
                authState = checkDomain(result, url);
            } else if (code == 401) {
                authState = AuthState.UnAuthorized;
            } else {
                authState = AuthState.UnCheck;
            }
            conn.disconnect();
            // The listener is told only about a rejection, and it runs on this worker thread.
            if (authState == AuthState.UnAuthorized && listener != null) {
                String errMsg = "Url is invalid => " + url;
                listener.onAuthError(errMsg);
            }
            // 提交服务器请求的结果有两种：授权和拒绝授权，都要记录时间
            lastCheckTime = System.currentTimeMillis();
            saveCache(lastCheckTime, result);
        } catch (IOException e) {
            // 防止网络请求异常直接触发崩溃，而不是按照拒绝授权处理。此处状态不更新，初始状态会处理。
            return;
        }
    }

    private String getAppId() {
        return context != null ? SystemInfo.getAppIdentifier(context) : "";
    }

    /**
     * The "\\A" delimiter makes Scanner return the whole stream as a single token; an empty stream
     * yields "".
     */
    private String readStream(InputStream stream) {
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Example: with {"domains":["a.com","b.com"]}, url "b.com" gives Authorized and "c.com" gives
     * UnAuthorized. A missing "domains" key or bad JSON gives UnCheck. The match is an exact
     * string comparison.
     */
    private AuthState checkDomain(String domainList, String url) {
        AuthState state = AuthState.UnCheck;
        if (TextUtils.isEmpty(url)) {
            return parseAuthResponse(domainList);
        }
        if (TextUtils.isEmpty(domainList)) {
            return state;
        }
        try {
            JSONObject domainObject = new JSONObject(domainList);
            if (domainObject.has("domains")) {
                JSONArray array = domainObject.optJSONArray("domains");
                // 先假设未授权，循环直到这个URL地址被授权，无授权则返回 UnAuthorized
                state = AuthState.UnAuthorized;
                for (int i = 0; i < array.length(); i++) {
                    if (array.optString(i).equals(url)) {
                        // 本地鉴权通过
                        state = AuthState.Authorized;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ULog.i("AuthManager", "sdk auth: " + state);
        return state;
    }

    /**
     * apply writes in the background, so the in-memory fields stay the source of truth until the
     * next init.
     */
    private void saveCache(long ts, String domainList) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("movieous", Context.MODE_PRIVATE).edit();
        editor.putString("ts", Base64.encodeToString(String.valueOf(ts).getBytes(), Base64.DEFAULT));
        editor.putString("domainList", Base64.encodeToString(String.valueOf(domainList).getBytes(), Base64.DEFAULT));
        editor.apply();
    }

    /**
     * Bound once at construction; each startAuthTask call runs them on a new Thread.
     */
    private Runnable networkAuthTask = this::fetchAuthFromServer;

    private Runnable signAuthTask = this::requestSignAuth;

    /**
     * An empty sign rejects at once without recording a timestamp, so every expired check repeats
     * this rejection. The response is cached before it is parsed, so the next init restores
     * exactly this body.
     */
    private void requestSignAuth() {
        if (TextUtils.isEmpty(sign)) {
            String errMsg = "Unauthorized, sign is null!";
            ULog.e("AuthManager", errMsg);
            authState = AuthState.UnAuthorized;
            if (listener != null) {
                listener.onAuthError(errMsg);
            }
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("appid", appId);
            params.put("sign", sign);
            params.put("source", source);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        HttpRequest signAuthReq = new HttpRequest("POST", "https://sdkauth.example/api/shortvideo/authv2", params.toString());
        String result = signAuthReq.send(false);
        // 提交服务器请求的结果有两种：授权和拒绝授权，都要记录时间
        lastCheckTime = System.currentTimeMillis();
        saveCache(lastCheckTime, result);
        authState = parseAuthResponse(result);
    }

    // 鉴权结果解析
    private AuthState parseAuthResponse(String resposne) {
        AuthState state = AuthState.UnCheck;
        if (!TextUtils.isEmpty(resposne)) {
            try {
                JSONObject signAuthInfo = new JSONObject(resposne);
                String status = signAuthInfo.optString("status");
                String customerGrade = signAuthInfo.optString("customergrade");
                if (status.equals("ok")) {
                    state = AuthState.Authorized;
                    if (!TextUtils.isEmpty(customerGrade)) {
                        try {
                            grade = LicenseGrade.valueOf(customerGrade);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } else if (status.equals("fail")) {
                    state = AuthState.UnAuthorized;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ULog.i("AuthManager", "sdk auth: " + state);
        return state;
    }

    /**
     * Example: when authorized and the random value is 720, the result is (1440+720)*60*1000 =
     * 129,600,000 ms, which is 36 hours. Otherwise a random value of 600 gives 3,600,000 + 600,000
     * = 4,200,000 ms, which is 70 minutes. The largest product stays below the int limit.
     */
    private long computeCacheDuration(AuthState state) {
        long duration;
        if (state == AuthState.Authorized) {
            // 设置缓存时间为24小时~48小时
            duration = (24 * 60 + Utils.randomInt(0, 24 * 60)) * 60 * 1000;
        } else {
            // 设置缓存时间为60分钟~90分钟
            duration = (60 * 60 * 1000 + Utils.randomInt(0, 30 * 60) * 1000);
        }
        return duration;
    }

    /**
     * With lastCheckTime at 0, diff is the full current epoch time, which exceeds any duration, so
     * the cache counts as expired.
     */
    private boolean isCacheExpired() {
        long diff = System.currentTimeMillis() - lastCheckTime;
        if (cacheDuration == 0) {
            cacheDuration = computeCacheDuration(authState);
        }
        return diff > cacheDuration;
    }

    /**
     * Returns true when a server check is still needed. Returns false when the outcome is settled
     * locally: Authorized if localauth is set, UnAuthorized otherwise. The middle dot-separated
     * part is decoded as JSON holding appid and localauth.
     */
    private boolean verifySign(String sign) {
        if (!isPlayerSource()) {
            return true;
        }
        String[] jwt_ss = sign.split("\\.");
        if (jwt_ss.length != 3) {
            ULog.e("AuthManager", "error: sign does not match the rules that have been agreed!");
            authState = AuthState.UnAuthorized;
            return false;
        }
        String jwt_body = Utils.decodeBase64(jwt_ss[1]);
        try {
            JSONObject jwt_info = new JSONObject(jwt_body);
            String jwt_appid = jwt_info.optString("appid");
            boolean localauth = jwt_info.optBoolean("localauth");
            if (!jwt_appid.equals(appId)) {
                ULog.e("AuthManager", "sign error: appid does not match the rules that have been agreed!");
                authState = AuthState.UnAuthorized;
                return false;
            }
            if (!localauth) {
                // false, 需要服务端鉴权
                return true;
            }
            // true, 本地鉴权通过
            ULog.i("AuthManager", "Auth success!");
            authState = AuthState.Authorized;
            return false;
        } catch (JSONException e) {
            ULog.e("AuthManager", "sign error: " + e.getMessage());
            authState = AuthState.UnAuthorized;
            return false;
        }
    }

}
