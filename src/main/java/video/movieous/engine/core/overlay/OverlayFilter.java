/*
 * Works as a BaseRender whose fragment shader mixes the input with one overlay frame, weighted by
 * the red channel of one mask frame; both frames come from external OES textures fed by looping
 * decoders. init creates the two streams, draw latches any new decoder frame into its texture and
 * matrix before rendering, and onPreDraw binds the streams to texture units 1 and 2. Decoder-side
 * callbacks only set a volatile flag, while updateTexImage runs on the GL thread. destroy calls
 * the base destroy, then stops and frees both streams.
 */
package video.movieous.engine.core.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.util.GlUtils;
import video.movieous.engine.media.decoder.VideoFrameProvider;
import video.movieous.media.ULog;

/**
 * Blends an overlay video over the input where a mask video is bright: the mask's red channel is
 * the overlay's opacity. Both videos loop, each decoded by a VideoFrameProvider into its own
 * SurfaceTexture and paced by its frame times. All methods run on the GL thread.
 */
public class OverlayFilter extends BaseRender {
    private static final String TAG = "OverlayFilter";
    /**
     * The SurfaceTexture matrices map the quad's texture coordinates into each video frame, which
     * may be flipped or cropped; the input texture is sampled untransformed.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "uniform mat4 overlayMatrix;\n" +
            "uniform mat4 maskMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 overlayCoordinate;\n" +
            "varying vec2 maskCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "    overlayCoordinate = (overlayMatrix * vec4(inputTextureCoordinate, 0.0, 1.0)).xy;\n" +
            "    maskCoordinate = (maskMatrix * vec4(inputTextureCoordinate, 0.0, 1.0)).xy;\n" +
            "}\n";
    /**
     * External OES samplers need the extension line. Output alpha is always the input's; mask 0
     * keeps the input, 1 shows the overlay, and 0.5 averages them, e.g. base 0.2 and overlay 0.8
     * give 0.5.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform samplerExternalOES overlayTexture;\n" +
            "uniform samplerExternalOES maskTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 overlayCoordinate;\n" +
            "varying vec2 maskCoordinate;\n" +
            "void main() {\n" +
            "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 overlay = texture2D(overlayTexture, overlayCoordinate);\n" +
            "    float alpha = texture2D(maskTexture, maskCoordinate).r;\n" +
            "    gl_FragColor = vec4(mix(base.rgb, overlay.rgb, alpha), base.a);\n" +
            "}\n";

    private final String[] paths;
    /**
     * Index 0 is the overlay and 1 the mask, matching paths, samplerLocations and matrixLocations.
     */
    private final VideoStream[] streams = new VideoStream[2];
    private final int[] samplerLocations = new int[2];
    private final int[] matrixLocations = new int[2];

    public OverlayFilter(String overlayVideo, String maskVideo) {
        paths = new String[]{overlayVideo, maskVideo};
        setVertexShader(VERTEX_SHADER);
        setFragmentShader(FRAGMENT_SHADER);
    }

    /**
     * Sizes the output and starts decoding both videos; a video that cannot be opened stays
     * black, which for the mask leaves the input unchanged.
     */
    public void init(int width, int height) {
        setRenderSize(width, height);
        for (int i = 0; i < streams.length; i++) {
            // Each stream generates a texture, so init needs the GL context current.
            streams[i] = new VideoStream(paths[i]);
        }
    }

    public void setSize(int width, int height) {
        setRenderSize(width, height);
    }

    /**
     * Draws the input with the latest overlay and mask frames; returns the output texture.
     */
    public int draw(int texture) {
        inputTexture = texture;
        for (VideoStream stream : streams) {
            // Streams are null before init and after destroy; drawing then uses no new video
            // frames.
            if (stream != null) {
                stream.update();
            }
        }
        // Streams are updated before rendering so the draw uses the newest decoded images.
        render();
        return getOutputTexture();
    }

    @Override
    protected void onInit() {
        super.onInit();
        samplerLocations[0] = GLES20.glGetUniformLocation(programHandle, "overlayTexture");
        samplerLocations[1] = GLES20.glGetUniformLocation(programHandle, "maskTexture");
        matrixLocations[0] = GLES20.glGetUniformLocation(programHandle, "overlayMatrix");
        matrixLocations[1] = GLES20.glGetUniformLocation(programHandle, "maskMatrix");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        for (int i = 0; i < streams.length; i++) {
            // Units 1 and 2; the input is on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
            // A null stream gets texture 0 and the identity matrix in place of its own.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, streams[i] == null ? 0 : streams[i].texture);
            GLES20.glUniform1i(samplerLocations[i], 1 + i);
            GLES20.glUniformMatrix4fv(matrixLocations[i], 1, false, streams[i] == null ? GlUtils.IDENTITY_MATRIX : streams[i].matrix, 0);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (int i = 0; i < streams.length; i++) {
            if (streams[i] != null) {
                streams[i].release();
                streams[i] = null;
            }
        }
    }

    /**
     * One looping video decoded into an OES texture.
     */
    private static class VideoStream implements SurfaceTexture.OnFrameAvailableListener {
        final int texture;
        /**
         * Cloned so that writing this stream's matrix never changes the shared
         * GlUtils.IDENTITY_MATRIX.
         */
        final float[] matrix = GlUtils.IDENTITY_MATRIX.clone();
        private final SurfaceTexture surfaceTexture;
        private final Surface surface;
        private final VideoFrameProvider provider = new VideoFrameProvider();
        private volatile boolean frameAvailable;
        /**
         * -1 marks that no frame has arrived yet; the first frame fixes the wall-clock start.
         */
        private long startMs = -1;

        VideoStream(String path) {
            texture = GlUtils.genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            // genTexture leaves the new texture bound; unbinding keeps it off the active unit.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            surfaceTexture = new SurfaceTexture(texture);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
            // Each decoded frame is held until its time since the first frame has passed, so the
            // video plays at its own speed; dts keeps counting across loops.
            provider.setSurface(surface).setLoop(true).setFrameCallback((buffer, size, pts, dts, endOfStream) -> {
                long now = System.currentTimeMillis();
                if (startMs < 0) {
                    // dts / 1000 is used as milliseconds. E.g. a first frame with dts 0 at now
                    // 10000 gives startMs 10000; a later frame with dts 40000 arriving at now
                    // 10010 waits 10000 + 40 - 10010 = 30 ms.
                    startMs = now - dts / 1000;
                }
                long waitMs = startMs + dts / 1000 - now;
                if (waitMs > 0) {
                    try {
                        Thread.sleep(waitMs);
                    } catch (InterruptedException ignored) {
                    }
                }
            });
            // Failure is only logged; the stream stays, with a texture that never receives a
            // frame.
            if (!provider.init(path) || !provider.start()) {
                ULog.e(TAG, "cannot play " + path);
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // May be called off the GL thread, so only the flag is set here and the texture is
            // updated in update().
            frameAvailable = true;
        }

        void update() {
            // Several frames arriving between draws collapse into one update, since updateTexImage
            // latches the newest frame.
            if (frameAvailable) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(matrix);
            }
        }

        void release() {
            // The decoder stops before its surface is released; glDeleteTextures needs the GL
            // context current.
            provider.stop();
            surface.release();
            surfaceTexture.release();
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }
}
