/*
 * Plays a video URI through an IMediaPlayer onto a Surface backed by a SurfaceTexture and draws
 * each decoded frame into the offscreen pipeline. The constructor sets the shaders and attaches
 * the player; initGLContext then builds the texture, SurfaceTexture and Surface and calls prepare,
 * which hands the surface to the player and posts prepareAsync to the main thread. The player's
 * prepared callback marks the input ready and may start playback, each new frame asks the
 * environment to render unless paused, and each render latches the frame and binds texture, alpha
 * and matrix. The ready, paused and stopped flags are shared between player callbacks, control
 * calls and the GL thread.
 */
package video.movieous.engine.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.media.ULog;
import video.movieous.media.core.StreamSdkCore;
import video.movieous.media.player.video.IMediaPlayer;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NONE;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glTexParameteri;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniformMatrix4fv;

/**
 * Decodes video through a player into an external OES texture via a SurfaceTexture, and draws it
 * with an alpha factor. initGLContext, render and destroy make GL calls, so they need the GL
 * context current.
 */
public class VideoInput extends OffscreenRender implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Wraps mSurfaceTexture and is given to the player as its output; both are rebuilt together in
     * initGLContext.
     */
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;
    private GLEnvironment glEnvironment;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private boolean looping = false;
    private IMediaPlayer mPlayer;
    private Uri uri;
    /**
     * Set by the prepared callback and cleared by initGLContext and release; start only drives the
     * player while it is true.
     */
    private boolean ready;
    private float speed = 1.0f;
    /**
     * Refilled from the SurfaceTexture before each draw and used by the vertex shader to map
     * texture coordinates onto the current frame.
     */
    private float[] transformMatrix = new float[16];
    /**
     * Volatile because start and pause may run on a different thread from onFrameAvailable, which
     * reads it.
     */
    private volatile boolean paused;
    /**
     * Set by stop and cleared only inside the runnable that prepare posts, so it stays true until
     * the main thread runs it.
     */
    private volatile boolean stopped;
    /**
     * Read when the player is prepared; start sets it to true when called before then.
     */
    private boolean startWhenReady = true;
    private float alpha = 1.0f;
    private int alphaLocation;
    private int matrixLocation;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.VideoSizeChangedListener sizeChangedListener;

    /**
     * An IOException from setVideoUri is printed and construction completes anyway; the context is
     * used only to set the player's data source.
     */
    public VideoInput(Context context, GLEnvironment glEnvironment, Uri uri, IMediaPlayer player) {
        this.glEnvironment = glEnvironment;
        initShaders();

        try {
            ULog.i("VideoInput", "new: " + uri.toString());
            setVideoUri(context, uri, player);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initShaders() {
        // Each texture coordinate is extended to (s, t, 1, 1) and multiplied by u_Matrix; the
        // vertex position passes through unchanged.
        setVertexShader("uniform mat4 u_Matrix;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   vec4 texPos = u_Matrix * vec4(inputTextureCoordinate, 1, 1);\n" +
                "   textureCoordinate = texPos.xy;\n" +
                "   gl_Position = position;\n" +
                "}\n");
        // The external sampler needs the OES extension line first; multiplying by u_alpha scales
        // all four channels, so 0.5 halves color and opacity alike.
        setFragmentShader("#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float u_alpha;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * u_alpha;\n" +
                "}\n");
    }

    public VideoInput setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        preparedListener = l;
        return this;
    }

    public VideoInput setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        completionListener = l;
        return this;
    }

    public VideoInput setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        errorListener = l;
        return this;
    }

    /**
     * Shares its lock with prepare and release. A null URI changes nothing; otherwise the current
     * player is released before the new one is stored and set up.
     */
    public synchronized VideoInput setVideoUri(Context context, Uri uri, IMediaPlayer player) throws IOException {
        ULog.i("VideoInput", "setVideoUri + " + this);
        if (null != uri) {
            this.release();

            this.uri = uri;
            this.mPlayer = player;
            mPlayer.setDataSource(context, this.uri);
            mPlayer.setLooping(looping);
            mPlayer.setVolume(leftVolume, rightVolume);
            // Each callback reads the listener fields when it fires, so listeners set after this
            // call still take effect without setting the URI again.
            mPlayer.setOnPreparedListener(iMediaPlayer -> {
                ready = true;
                if (startWhenReady) iMediaPlayer.start();
                if (null != preparedListener) {
                    preparedListener.onPrepared(iMediaPlayer);
                }
            });
            mPlayer.setOnVideoSizeChangedListener((width, height) -> {
                ULog.d("VideoInput", "OnVideoSizeChanged: width = " + width + ", height = " + height);
                // The render size follows the decoded video size each time the player reports it.
                setRenderSize(width, height);
                if (null != sizeChangedListener) {
                    sizeChangedListener.onVideoSizeChanged(width, height);
                }
            });
            mPlayer.setOnCompletionListener(iMediaPlayer -> {
                if (null != completionListener) {
                    completionListener.onCompletion(iMediaPlayer);
                }
            });
            // Returns true when no error listener is set; otherwise returns what the listener
            // returns.
            mPlayer.setOnErrorListener((iMediaPlayer, what, extra) -> null == errorListener || errorListener.onError(iMediaPlayer, what, extra));

            invalidate();
            glEnvironment.requestRender();
        }
        ULog.i("VideoInput", "setVideoUri - ");
        return this;
    }

    public VideoInput setStartWhenReady(boolean startWhenReady) {
        this.startWhenReady = startWhenReady;
        return this;
    }

    /**
     * Applied to the player at once when one exists; otherwise kept for setVideoUri to apply.
     */
    public VideoInput setLooping(boolean looping) {
        this.looping = looping;
        if (null != mPlayer) {
            mPlayer.setLooping(this.looping);
        }
        return this;
    }

    public VideoInput setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        if (null != mPlayer) {
            mPlayer.setVolume(this.leftVolume, this.rightVolume);
        }
        return this;
    }

    /**
     * Sent to the player only while it is playing; otherwise the value is only stored in speed.
     */
    public VideoInput setSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            mPlayer.setPlaySpeed(speed);
        }
        return this;
    }

    /**
     * Read in onPreDraw, so a new value shows from the next drawn frame.
     */
    public VideoInput setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    @Override
    protected void renderContent() {
        try {
            // Latches the newest decoded frame into inputTexture before the quad is drawn. A
            // failure is logged and the draw still runs.
            mSurfaceTexture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.renderContent();
    }

    @Override
    protected void onInit() {
        super.onInit();
        // 获取 shader 的 uniform 位置
        matrixLocation = glGetUniformLocation(programHandle, "u_Matrix");
        alphaLocation = glGetUniformLocation(programHandle, "u_alpha");
    }

    @Override
    protected void initGLContext() {
        ULog.i("VideoInput", "initGLContext: " + this);
        super.initGLContext();
        // A new SurfaceTexture is built below, so the player must be prepared again before start
        // may drive it.
        ready = false;
        int[] textures = new int[1];
        // Each call frees the texture made by an earlier call, so calling initGLContext again does
        // not leak one.
        if (inputTexture != GL_NONE) {
            textures[0] = inputTexture;
            glDeleteTextures(1, textures, 0);
            inputTexture = GL_NONE;
        }
        // 创建纹理
        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textures[0]);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        inputTexture = textures[0];
        // The old SurfaceTexture and Surface are tied to the deleted texture, so they are released
        // before new ones are made.
        if (null != mSurfaceTexture) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (null != mSurface) {
            mSurface.release();
        }
        mSurfaceTexture = new SurfaceTexture(inputTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        // Runs last, once the new surface exists, so the player gets that surface; with no player
        // set yet it only logs a warning.
        prepare();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // While paused, new frames do not trigger a render; the next render latches only the
        // latest frame.
        if (!paused) {
            glEnvironment.requestRender();
        } else {
            ULog.i("VideoInput", "onFrameAvailable: pause = " + paused);
        }
    }

    @Override
    protected void onPreDraw() {
        super.bindShaderAttributes();
        // Unit 0 is both the unit bound here and the value given to the sampler uniform; the two
        // must match.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, inputTexture);
        glUniform1i(textureUniformLocation, 0);
        glUniform1f(alphaLocation, alpha);
        // Reads the matrix for the frame last latched by updateTexImage in renderContent.
        mSurfaceTexture.getTransformMatrix(transformMatrix);
        glUniformMatrix4fv(matrixLocation, 1, false, transformMatrix, 0);
    }

    public boolean isPlaying() {
        if (null != mPlayer) {
            try {
                return mPlayer.isPlaying();
            } catch (IllegalStateException e) {
                // treated as not playing
            }
        }
        return false;
    }

    private synchronized void prepare() {
        ULog.i("VideoInput", "prepare: " + this);
        if (mPlayer == null) {
            ULog.w("VideoInput", "Warning: player is null, prepare ignore");
            return;
        }

        // The surface is attached on the calling thread. prepareAsync and the reset of stopped
        // are posted to the main looper.
        mPlayer.setSurface(mSurface, mSurfaceTexture);

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                stopped = false;
                // The prepared callback then sets ready and starts playback when startWhenReady is
                // true.
                mPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ULog.i("VideoInput", "prepare -");
    }

    public void start() {
        ULog.i("VideoInput", "start");
        // With no player, or before the player is prepared, the call only sets startWhenReady so
        // the prepared callback starts playback.
        if (ready && null != mPlayer) {
            // stopped is set only by stop(). A stopped player is prepared again here instead of
            // being started.
            if (StreamSdkCore.startWithoutPrepare) {
                mPlayer.start();
            } else {
                if (stopped) {
                    ULog.i("VideoInput", "prepare");
                    // Playback then resumes only if startWhenReady is true when the player reports
                    // prepared.
                    prepare();
                } else {
                    ULog.i("VideoInput", "start play");
                    mPlayer.start();
                }
            }
        } else {
            ULog.i("VideoInput", "mStartWhenReady = true");
            startWhenReady = true;
        }
        // Cleared in every branch, and a render requested, so frames drive rendering again.
        paused = false;
        if (null != glEnvironment) {
            glEnvironment.requestRender();
        }
    }

    public void pause() {
        // Set before pausing the player so frames that still arrive no longer request renders; an
        // IllegalStateException is printed and the flag stays set.
        paused = true;
        if (null != mPlayer) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An IllegalStateException from the player is printed and the call does nothing else.
     */
    public void seekTo(int seek) {
        if (null != mPlayer) {
            try {
                mPlayer.seekTo(seek);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (null != mPlayer) {
            try {
                // Set before calling stop, so it stays true even when stop throws, and the next
                // start prepares again.
                stopped = true;
                mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares its lock with setVideoUri and prepare. Afterwards start only sets startWhenReady and
     * prepare ignores calls, until setVideoUri gives a new player; ready is cleared only when a
     * player existed.
     */
    public synchronized void release() {
        ULog.i("VideoInput", "release + " + this);
        uri = null;
        if (null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
            ready = false;
        }
        ULog.i("VideoInput", "release -");
    }

    /**
     * Returns 0 with no player; unlike isPlaying, it does not catch IllegalStateException from the
     * player.
     */
    public int getCurrentPosition() {
        if (null != mPlayer) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void destroy() {
        ULog.i("VideoInput", "destroy + " + this);
        // Base resources go first, then the SurfaceTexture, Surface and texture, and the player
        // last through release.
        super.destroy();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // inputTexture is reset to GL_NONE so a later initGLContext does not delete the same name
        // again.
        if (inputTexture != GL_NONE) {
            int[] textures = new int[1];
            textures[0] = inputTexture;
            glDeleteTextures(1, textures, 0);
            inputTexture = GL_NONE;
        }
        release();
        ULog.i("VideoInput", "destroy -");
    }
}
