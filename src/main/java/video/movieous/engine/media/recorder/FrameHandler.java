/*
 * Runs the video encoder on the component's thread: prepare builds the AVC encoder with a surface
 * input, and encode paces draw requests to the RenderHandler once per frame interval, draining
 * encoder output between them. The texture must be handed over through setTextureId after prepare,
 * because before that there is no RenderHandler and the call is ignored. Because the input is a
 * surface, the end of stream is signalled on the encoder rather than queued as a buffer.
 */
package video.movieous.engine.media.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.shortvideo.base.RecordConfig;

/**
 * Records video: an AVC encoder fed through its input surface, on which a RenderHandler draws the
 * recorded texture once per frame interval. Size, bitrate, frame rate and key-frame interval come
 * from the options with RecordConfig's fallbacks.
 */
public class FrameHandler extends RecordComponent {
    private final UAVOptions options;
    private Surface inputSurface;
    private RenderHandler renderHandler;
    /**
     * Example: 30 fps gives 1000 / 30 = 33 ms. Math.max keeps a fps of zero from dividing by zero.
     */
    private long frameIntervalMs;

    public FrameHandler(Muxer muxer, Callback callback, UAVOptions options) {
        super(muxer, callback, MediaSink.TrackType.VIDEO);
        this.options = options;
    }

    @Override
    protected void prepare() throws IOException {
        RecordConfig config = new RecordConfig();
        config.setOptions(options);
        frameIntervalMs = 1000 / Math.max(1, config.getVideoFps());
        MediaFormat format = MediaUtil.createAvcFormat(config.getVideoWidth(), config.getVideoHeight(),
                config.getVideoBitrate(), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getVideoFps());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getKeyFrameInterval());
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The surface must be created after configure and before the encoder is started, which
        // happens later in RecordComponent.start.
        inputSurface = encoder.createInputSurface();
        renderHandler = RenderHandler.create(tag);
    }

    public int getTextureId() {
        // -1 means prepare has not run, or release has already cleared the handler.
        return renderHandler == null ? -1 : renderHandler.getTextureId();
    }

    /**
     * Call on the GL thread that made the texture: its context is shared with the drawing thread.
     */
    public void setTextureId(int textureId) {
        if (renderHandler != null) {
            renderHandler.setWindow(inputSurface, textureId);
        }
    }

    @Override
    protected void encode() {
        while (!stopRequested) {
            // The wall-clock deadline is fixed before the draw, so the draw time counts against
            // the interval instead of adding to it.
            long next = System.currentTimeMillis() + frameIntervalMs;
            renderHandler.requestDraw();
            while (System.currentTimeMillis() < next) {
                // Drains with 1 ms waits until the interval ends, passing encoded frames on while
                // the next draw is pending.
                drain(1000);
            }
        }
    }

    @Override
    protected void endOfStream() {
        encoder.signalEndOfInputStream();
    }

    @Override
    public void release() {
        // The drawing side goes first, then its target surface, and the encoder last through
        // super.release.
        if (renderHandler != null) {
            renderHandler.release();
            renderHandler = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        super.release();
    }
}
