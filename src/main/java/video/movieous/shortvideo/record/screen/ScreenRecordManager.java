/*
 * Records the device screen to an MP4 file with a hardware AVC encoder. The call order is fixed:
 * prepare builds the encoder and its input surface from the options, requestScreenRecord asks the
 * user for capture permission, handleActivityResult turns the reply into a MediaProjection, and
 * startRecord opens the muxer, starts the encoder and mirrors the screen into a virtual display
 * that draws onto the encoder's surface. Encoded frames arrive on the codec callback and are
 * written through a MediaSink, and stopRecord tears everything down in reverse order.
 */
package video.movieous.shortvideo.record.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.media.ULog;
import video.movieous.media.core.LicensedComponent;
import video.movieous.media.base.auth.LicenseGrade;
import video.movieous.media.listener.URecordListener;
import video.movieous.shortvideo.base.RecordConfig;
import video.movieous.shortvideo.util.OutputDirs;

/**
 * 录屏类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ScreenRecordManager extends LicensedComponent {
    private static final String TAG = "ScreenRecordManager";
    /**
     * Request code sent with the capture intent and matched in handleActivityResult to recognise
     * the permission reply.
     */
    private static final int REQUEST_SCREEN_RECORD = 2019;
    private MediaCodec encoder;
    private String outputPath;
    private Surface inputSurface;
    private RecordConfig recordConfig;
    /**
     * True only after prepareEncoder succeeds and until stopRecord releases the encoder; it gates
     * both checkReady and encoder teardown.
     */
    private boolean prepared;
    private MediaMuxer muxer;
    private MediaSink mediaWriter;
    private Activity activity;
    private VirtualDisplay virtualDisplay;
    /**
     * Screen density of the activity, handed to the virtual display so it renders at the same
     * density.
     */
    private int dpi;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private URecordListener recordListener;

    /**
     * 初始化
     *
     * @param activity   当前Activity对象
     * @param outputPath 输出文件路径
     * @param options    录屏配置
     */
    public void prepare(Activity activity, String outputPath, UAVOptions options) {
        checkLicense(LicenseGrade.proplus);
        this.activity = activity;
        this.outputPath = outputPath;
        dpi = activity.getResources().getDisplayMetrics().densityDpi;

        recordConfig = new RecordConfig();
        recordConfig.setOptions(options);
        // A failed encoder setup leaves prepared false, so requestScreenRecord and startRecord
        // refuse to run until prepare succeeds.
        this.prepared = prepareEncoder(
                recordConfig.getVideoWidth(),
                recordConfig.getVideoHeight(),
                recordConfig.getVideoBitrate(),
                recordConfig.getVideoFps(),
                recordConfig.getKeyFrameInterval()
        );
    }

    public void setRecordListener(URecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * 检查是否可以开始录屏
     */
    private boolean checkReady() {
        // Runtime guard, since MediaProjection needs API 21 and @TargetApi only affects lint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ULog.e(TAG, "failed to requestScreenRecord, Android version < LOLLIPOP !");
            return false;
        }
        // Only logs; the return below repeats the same condition.
        if (!this.prepared || this.activity == null) {
            ULog.e(TAG, "please invoke prepare method first!");
        }
        return this.prepared && this.activity != null;
    }

    /**
     * 请求开启录屏权限, 在此方法中开启 {@link Activity#startActivityForResult}
     * 接着，在 {@link Activity#onActivityResult} 回调接口中调用{@link #handleActivityResult(int, int, android.content.Intent)}
     */
    public void requestScreenRecord() {
        if (!checkReady()) {
            return;
        }
        ULog.i(TAG, "requestScreenRecord +");
        // The manager is kept so handleActivityResult can exchange the user's reply for a
        // projection, which is why that method must follow this one.
        this.projectionManager = (MediaProjectionManager) this.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        this.activity.startActivityForResult(captureIntent, REQUEST_SCREEN_RECORD);
        ULog.i(TAG, "requestScreenRecord -");
    }

    /**
     * 处理 请求开启录屏权限 的回调数据,
     * 成功后，在 {@link #startRecord()} 中开启录屏
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        ULog.i(TAG, "onActivityResult +");
        // Any other request code or a null intent is rejected; resultCode is not checked here but
        // passed on, and getMediaProjection returns null when it is not RESULT_OK.
        if (requestCode == REQUEST_SCREEN_RECORD && data != null) {
            this.mediaProjection = this.projectionManager.getMediaProjection(resultCode, data);
            if (this.mediaProjection == null) {
                ULog.e(TAG, "something is wrong, screen recorder init failed!");
                return false;
            }
            // Keeps the screen on for the whole capture once permission is granted.
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ULog.e(TAG, "param error, screen recorder init failed!");
            return false;
        }
        ULog.i(TAG, "onActivityResult -");
        return true;
    }

    /**
     * 开始录屏
     */
    public boolean startRecord() {
        // checkReady does not look at mediaProjection, so handleActivityResult must have succeeded
        // first; the muxer is opened before the encoder starts so the sink exists when the first
        // format change and buffers arrive.
        if (!checkReady() || !prepareMuxer()) {
            return false;
        }
        this.encoder.start();
        // The display takes the configured video size and renders straight into the encoder's
        // input surface; AUTO_MIRROR makes it show the default display's content.
        this.virtualDisplay = this.mediaProjection.createVirtualDisplay(
                TAG + "-display",
                recordConfig.getVideoWidth(), recordConfig.getVideoHeight(), dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                this.inputSurface, null, null
        );
        ULog.i(TAG, "created virtual display: " + this.virtualDisplay);
        return true;
    }

    /**
     * 停止录屏
     */
    public void stopRecord() {
        ULog.i(TAG, "stopRecord +");
        // Release order: stop feeding frames first, then stop and release the encoder, and stop the
        // muxer last. A new recording needs prepare again.
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
        }
        // Checking prepared keeps a second stopRecord, or one without a successful prepare, from
        // stopping an encoder that was never set up or was already released.
        if (this.prepared) {
            this.encoder.stop();
            this.encoder.release();
            this.inputSurface.release();
            this.prepared = false;
        }
        releaseMuxer();
        ULog.i(TAG, "stopRecord -");
    }

    /**
     * 初始化 mp4 封装器
     */
    private boolean prepareMuxer() {
        try {
            OutputDirs.makeParentDirs(this.outputPath);
            this.muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaWriter = new MediaSink(this.muxer);
            // A single track: the file holds video only, no audio.
            mediaWriter.setTrackCount(1);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 释放 mp4 封装器
     */
    private void releaseMuxer() {
        // Nulling the muxer makes later release calls no-ops.
        if (this.muxer != null) {
            this.muxer.stop();
            this.muxer.release();
            this.muxer = null;
        }
    }

    /**
     * 初始化编码器
     */
    private boolean prepareEncoder(int videoWidth, int videoHeight, int videoBitrate, int videoFps, int keyFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        // Surface color format means frames come from the input surface created below rather than
        // from input buffers, which is why onInputBufferAvailable only logs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoFps);
        // KEY_I_FRAME_INTERVAL is measured in seconds, not frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        try {
            this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The callback is set before configure, as MediaCodec requires for asynchronous mode.
        this.encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                ULog.v(TAG, "onInputBufferAvailable : " + mediaCodec.getCodecInfo());
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                ULog.v(TAG, "onOutputBufferAvailable : " + bufferInfo.toString());
                // Each encoded buffer is handed to the sink's video track, then released back to
                // the codec without rendering.
                mediaWriter.writeSampleData(MediaSink.TrackType.VIDEO, mediaCodec.getOutputBuffer(i), bufferInfo);
                mediaCodec.releaseOutputBuffer(i, false);
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                ULog.e(TAG, "onError : " + e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                // The encoder reports its output format before the first encoded data, and the
                // sink needs it to add the video track before samples can be written.
                ULog.i(TAG, "onOutputFormatChanged : " + mediaFormat.getString(MediaFormat.KEY_MIME));
                if (mediaWriter != null) {
                    // 将视频通道加入封装器
                    mediaWriter.setOutputFormat(MediaSink.TrackType.VIDEO, mediaCodec.getOutputFormat());
                }
            }
        });
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start; startRecord hands this
        // surface to the virtual display.
        this.inputSurface = this.encoder.createInputSurface();
        ULog.i(TAG, "prepareEncoder is OK");
        return true;
    }
}
