/*
 * Shared constants for recording and encoding: default video and audio settings, size tables
 * indexed by level, output directories, path scheme prefixes, audio encoding identifiers, scale
 * types and OpenGL aliases. The directory strings are built once when the class loads, from the
 * external storage directory, and end with a separator.
 */
package video.movieous.media;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.File;

public class UConstants {
    /**
     * Integer sentinel meaning no value was given.
     */
    public static final int NO_VALUE = -1;
    public static final float NO_CUSTOM_EDGE_BLUR_OFFSET = -1;
    /**
     * 15000 ms caps a recording at 15 seconds.
     */
    public static final int RECORD_MAX_DURATION_MS = 15000;

    //视频属性
    public static final String MIME_TYPE_AVC = "video/avc";
    public static final int VIDEO_FPS = 30;
    /**
     * At VIDEO_FPS of 30, a one-second group of pictures spans 30 frames.
     */
    public static final int VIDEO_GOP_IN_SECOND = 1;
    /**
     * Default level; SIZE_480P_16_9 sits at ordinal 9, whose row in VIDEO_ENCODE_SIZE is {848,
     * 480}.
     */
    public static final VIDEO_RECORD_SIZE_LEVEL RECORD_SIZE_LEVEL = VIDEO_RECORD_SIZE_LEVEL.SIZE_480P_16_9;
    public static final BitrateMode VIDEO_BITRATE_MODE = BitrateMode.QUALITY_PRIORITY;
    public static final int VIDEO_BITRATE = 4000000;

    /**
     * Chooses whether encoding favours picture quality or holding the bitrate.
     */
    public enum BitrateMode {
        QUALITY_PRIORITY,    // 质量优先
        BITRATE_PRIORITY    // 码率优先
    }

    /**
     * Declared in the same order as the rows of VIDEO_ENCODE_SIZE, so a constant's ordinal selects
     * its width and height pair.
     */
    public enum VIDEO_RECORD_SIZE_LEVEL {
        SIZE_240P_1_1,
        SIZE_240P_4_3,
        SIZE_352P_1_1,
        SIZE_352P_16_9,
        SIZE_360P_1_1,
        SIZE_360P_4_3,
        SIZE_360P_16_9,
        SIZE_480P_1_1,
        SIZE_480P_4_3,
        SIZE_480P_16_9,
        SIZE_544P_1_1,
        SIZE_544P_4_3,
        SIZE_720P_1_1,
        SIZE_720P_4_3,
        SIZE_720P_16_9,
        SIZE_1080P_1_1,
        SIZE_1080P_4_3,
        SIZE_1080P_16_9
    }

    /**
     * MIME strings in the form MediaCodec and MediaFormat take for AAC and Opus audio.
     */
    public static final String MIME_TYPE_AAC = "audio/mp4a-latm";
    public static final String MIME_TYPE_OPUS = "audio/opus";
    /**
     * Read as bytes per sample, mono capture at 44100 Hz gives 44100 × 2 = 88,200 bytes of PCM per
     * second.
     */
    public static final int AUDIO_SAMPLE_SIZE = 2;
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public static final int AUDIO_BITRATE = 96000;

    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    public static final String FILE_SAVE_DIR = Environment.getExternalStorageDirectory()
            + File.separator + "movieous" + File.separator + "shortvideo"
            + File.separator;

    /**
     * Eighteen width-then-height rows, one per VIDEO_RECORD_SIZE_LEVEL constant; each level
     * comment groups the aspect ratios that share a height. The 1080P rows use 1088, a multiple of
     * 16.
     */
    public static final int[][] VIDEO_ENCODE_SIZE = new int[][]{
            //level 1
            {240, 240},
            {320, 240},
            //level 2
            {352, 352},
            {640, 352},
            //level 3
            {360, 360},
            {480, 360},
            {640, 360},
            //level 4
            {480, 480},
            {640, 480},
            {848, 480},
            //level 5
            {544, 544},
            {720, 544},
            //level 6
            {720, 720},
            {960, 720},
            {1280, 720},
            //level 7
            {1088, 1088},
            {1440, 1088},
            {1920, 1088}
    };

    /**
     * Eight ascending preview edge lengths, one per level, separate from the seven encode-size
     * levels above.
     */
    public static final int[] PREVIEW_SIZE_LEVEL = {
            //----------level1----------
            120,
            //----------level2----------
            240,
            //----------level3----------
            360,
            //----------level4----------
            480,
            //----------level5----------
            720,
            //----------level6----------
            960,
            //----------level7----------
            1080,
            //----------level8----------
            1200
    };

    /**
     * Same prefixes as the schemes of UFilePath.FILE, ASSET and RESOURCE.
     */
    public static final String SCHEME_FILE = "file://";
    public static final String SCHEME_ASSET = "asset://";
    public static final String SCHEME_RESOURCE = "resource://";

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_INVALID
     */
    public static final int ENCODING_INVALID = 0;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_PCM_8BIT
     */
    public static final int ENCODING_PCM_8BIT = 3;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_PCM_16BIT
     */
    public static final int ENCODING_PCM_16BIT = 2;

    /**
     * for audio encoder
     */
    public static final int ENCODING_PCM_24BIT = 0x80000000;

    /**
     * for audio encoder
     */
    public static final int ENCODING_PCM_32BIT = 0x40000000;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_PCM_FLOAT
     */
    public static final int ENCODING_PCM_FLOAT = 4;

    /**
     * for audio encoder
     */
    public static final int ENCODING_PCM_MU_LAW = 0x10000000;

    /**
     * for audio encoder
     */
    public static final int ENCODING_PCM_A_LAW = 0x20000000;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_AC3
     */
    public static final int ENCODING_AC3 = 5;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_E_AC3
     */
    public static final int ENCODING_E_AC3 = 6;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_AC4
     */
    public static final int ENCODING_AC4 = 17;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_DTS
     */
    public static final int ENCODING_DTS = 7;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_DTS_HD
     */
    public static final int ENCODING_DTS_HD = 8;

    /**
     * for audio encoder
     *
     * @see android.media.AudioFormat#ENCODING_DOLBY_TRUEHD
     */
    public static final int ENCODING_DOLBY_TRUEHD = 14;

    //临时文件存放路径
    public static final String VIDEO_TEMP_DIR = Environment.getExternalStorageDirectory()
            + File.separator + "movieous" + File.separator + "shortvideo"
            + File.separator + "cache" + File.separator;

    // Image properties
    public static final int SCALE_TYPE_FIT_XY = 0;
    /**
     * Values 0, 1 and 2 equal the ordinals of UScaleMode's FIT_XY, CENTER_INSIDE and CENTER_CROP.
     */
    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    public static final int SCALE_TYPE_CENTER_CROP = 2;

    /**
     * Texture targets for external OES textures and ordinary 2D textures.
     */
    public static final int TEXTURE_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    public static final int TEXTURE_2D = GLES20.GL_TEXTURE_2D;

    /**
     * Aliases for GLSurfaceView render modes: redraw only when requested, or redraw repeatedly.
     */
    public static final int RENDERMODE_WHEN_DIRTY = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    public static final int RENDERMODE_CONTINUOUSLY = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    /**
     * -1 cannot be a texture name returned by glGenTextures, so it marks the absence of a texture.
     */
    public static final int NO_TEXTURE = -1;
}
