/*
 * Sends one HTTP request with a UTF-8 string body, optionally gzipped for POST, using 3-second
 * connect and read timeouts. Only a 200 response yields its body; every other outcome returns
 * null. The outcome is recorded in errorCode and errorMessage, with a distinct code for each of
 * three failure kinds.
 */
package video.movieous.media.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import video.movieous.media.ULog;

public class HttpRequest {
    private final String method;
    private final String url;
    private final String body;
    private String contentType;
    private String errorMessage;
    private int errorCode;

    public HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /**
     * Sets errorCode to 0 on 200, 20106 on any other status, 20104 on a timeout and 20105 on other
     * I/O errors. errorMessage holds the server's error body or the exception message.
     */
    public String send(boolean isCompressed) {
        String response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A null body stays an empty array, so the length check below skips writing any
            // output.
            byte[] dataBytes = new byte[0];
            if (body != null) {
                dataBytes = body.getBytes("UTF-8");
            }

            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            boolean doOutput = false;

            if (method.equals("POST")) {
                doOutput = true;
                connection.setDoOutput(true);

                // dataBytes.length is the uncompressed size and would not match the gzipped bytes,
                // so compressed posts use the default streaming mode instead.
                if (!isCompressed) {
                    connection.setFixedLengthStreamingMode(dataBytes.length);
                }
            }

            // Falls back to UTF-8 plain text when no content type was set.
            if (contentType == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", contentType);
            }

            if (doOutput) {
                // A POST with an empty body opens no output stream.
                if (dataBytes.length > 0) {
                    OutputStream os = connection.getOutputStream();
                    if (isCompressed) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        GZIPOutputStream gzip = new GZIPOutputStream(bos);
                        gzip.write(dataBytes);
                        // Closing the gzip stream writes its trailer, so it must happen before
                        // toByteArray, or the sent data would be incomplete.
                        gzip.close();
                        os.write(bos.toByteArray());
                    } else {
                        os.write(dataBytes);
                    }

                    os.flush();
                    os.close();
                }
            }

            // For a request with no body written, this is the call that actually sends it.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = 0;
                InputStream stream = connection.getInputStream();
                response = readStream(stream);
                stream.close();
            } else {
                InputStream stream = connection.getErrorStream();
                // The error stream is null when the server sent no error body
                String message = "";
                if (stream != null) {
                    message = readStream(stream);
                    stream.close();
                }
                errorCode = 20106;
                errorMessage = message;
                ULog.e("HttpConnection", "sendHttpMessage: response code = " + responseCode + ", response = " + message);
            }
            connection.disconnect();
        } catch (SocketTimeoutException e) {
            errorCode = 20104;
            errorMessage = e.getMessage();
            ULog.e("HttpConnection", "SocketTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            errorCode = 20105;
            errorMessage = e.getMessage();
            ULog.e("HttpConnection", "IOException: " + e.getMessage());
        }

        return response;
    }

    private String readStream(InputStream stream) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream gives "".
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
