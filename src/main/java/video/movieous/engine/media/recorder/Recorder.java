/*
 * Records rendered video frames and audio into a file at the configured path. Each startRecord
 * call builds a new Muxer and, depending on the constructor flags, a FrameHandler and an
 * AudioEncoder bound to that muxer, then starts the muxer. Video reaches the recording through
 * onTextureReady, which hands the current texture id to whichever frame handler has attached
 * itself through the component callback. The path, options, record listener and audio frame
 * listener are read only when startRecord runs, so they must be set before it to affect that
 * recording. setAudioFrameListener also updates an encoder that already exists.
 */
package video.movieous.engine.media.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.BaseRender;
import video.movieous.engine.media.transcode.AudioRemixer;
import video.movieous.media.UConstants;
import video.movieous.media.ULog;
import video.movieous.media.listener.URecordListener;

public class Recorder extends OffscreenRender {
    private String path;
    private Muxer muxer;
    private FrameHandler frameHandler;
    private AudioEncoder audioEncoder;
    private AudioRemixer remixer;
    private UAVOptions options;
    private URecordListener recordListener;
    private UAudioFrameListener audioListener;
    private boolean videoEnabled;
    private boolean audioEnabled;
    /**
     * The frame handler is only stored through this callback, when the handler attaches itself to
     * the muxer. When any component finishes, the whole recording it belongs to is stopped (not
     * a newer one started since).
     */
    private final RecordComponent.Callback componentCallback = new RecordComponent.Callback() {
        @Override
        public void onAttached(RecordComponent component) {
            if (component instanceof FrameHandler) {
                setFrameHandler((FrameHandler) component);
            }
        }

        @Override
        public void onDetached(RecordComponent component) {
            if (component instanceof FrameHandler) {
                setFrameHandler(null);
            }
        }

        @Override
        public void onFinished(RecordComponent component) {
            component.muxer.stop();
        }
    };

    public Recorder(String path, boolean videoEnabled, boolean audioEnabled) {
        this.path = path;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
    }

    @Override
    public void onTextureReady(int textureId, BaseRender source) {
        super.onTextureReady(textureId, source);

        try {
            // frameHandler is null until a handler attaches and again after it detaches. The
            // texture id is passed on only when it changes, not once per frame.
            if (frameHandler != null && textureId != frameHandler.getTextureId()) {
                frameHandler.setTextureId(textureId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRecordListener(URecordListener listener) {
        recordListener = listener;
    }

    public void setFrameHandler(FrameHandler handler) {
        frameHandler = handler;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        audioListener = listener;
        if (audioEncoder != null) {
            audioEncoder.setAudioFrameListener(listener);
        }
    }

    public void setOptions(UAVOptions options) {
        this.options = options;
    }

    public boolean isRecording() {
        // muxer stays null until the first startRecord. After that, this reflects only the most
        // recent muxer.
        return muxer != null && muxer.isStarted();
    }

    public boolean startRecord() {
        try {
            ULog.i("startRecord: " + path);
            // Every start replaces the muxer field, so stopRecord and isRecording act on the
            // newest recording.
            muxer = new Muxer(path);
            if (videoEnabled) {
                new FrameHandler(muxer, componentCallback, options);
            }
            if (audioEnabled) {
                audioEncoder = new AudioEncoder(muxer, componentCallback);
                // remixer and audioListener are passed as they are and may be null.
                audioEncoder.setRemixer(remixer);
                audioEncoder.setAudioFrameListener(audioListener);
                // This runs after the encoder exists and does nothing unless options were set.
                configureAudioEncoder();
            }
            // The listener is attached before start so that it can receive the start of the
            // recording.
            muxer.setRecordListener(recordListener);
            muxer.start();
            // Success means the muxer reports ready after start. Any exception during setup yields
            // false instead of propagating.
            return muxer.isReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stopRecord() {
        if (muxer != null) {
            muxer.stop();
        }
    }

    @Override
    public void destroy() {
        // Only the frame handler is released here, after the base render teardown. Failures are
        // logged and swallowed.
        super.destroy();
        try {
            if (frameHandler != null) {
                frameHandler.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureAudioEncoder() {
        if (options != null && audioEncoder != null) {
            // Applied only when options are set. The defaults are 44100 Hz, stereo mic input and
            // 96000 bps.
            audioEncoder.setSampleRate(options.optInt("audio-sample-rate", UConstants.AUDIO_SAMPLE_RATE));
            audioEncoder.setChannelConfig(options.optInt("audio-channel-config", AudioFormat.CHANNEL_IN_STEREO));
            audioEncoder.setBitrate(options.optInt("audio-bitrate", UConstants.AUDIO_BITRATE));
            audioEncoder.setAudioSource(options.optInt("audio-source", MediaRecorder.AudioSource.MIC));
        }
    }
}
