/*
 * Holds recording settings read from an optional UAVOptions object, each getter returning the
 * option value when options are set and a UConstants default otherwise. setOptions also reloads
 * the size level, which picks a row of the encode size table for the width and height. The width
 * and height getters swap that row's columns by device orientation, and createClipPath builds
 * timestamped clip file names under an optional cache directory.
 */
package video.movieous.shortvideo.base;

import android.content.res.Configuration;
import android.media.AudioFormat;
import android.text.TextUtils;

import video.movieous.engine.UAVOptions;
import video.movieous.media.UConstants;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.media.base.util.StoragePaths;
import video.movieous.shortvideo.util.OutputDirs;

public class RecordConfig {
    private UAVOptions options;
    /**
     * Default level until setOptions loads a "record-size-level" option; its ordinal indexes
     * VIDEO_ENCODE_SIZE.
     */
    private UConstants.VIDEO_RECORD_SIZE_LEVEL sizeLevel = UConstants.RECORD_SIZE_LEVEL;
    private long maxDurationMs = UConstants.RECORD_MAX_DURATION_MS;

    public void setOptions(UAVOptions options) {
        this.options = options;
        sizeLevel = loadSizeLevel();
    }

    public UAVOptions getOptions() {
        return options;
    }

    public UConstants.VIDEO_RECORD_SIZE_LEVEL loadSizeLevel() {
        // The current level's ordinal is the default, so without the option the level stays the
        // same; any value given must be a valid ordinal.
        int level = getIntOption("record-size-level", sizeLevel.ordinal());
        sizeLevel = UConstants.VIDEO_RECORD_SIZE_LEVEL.values()[level];
        return sizeLevel;
    }

    public int getVideoWidth() {
        Configuration configuration = ContextHolder.getContext().getResources().getConfiguration();
        boolean isPort = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // In portrait, width comes from column 1 and height from column 0 of the same row, so the
        // sides swap with orientation. Only the table value is aligned to 16; an explicit
        // "video-width" option is returned unaltered.
        int width = isPort ? UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][1] : UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][0];
        return getIntOption("video-width", MediaUtil.alignTo16(width));
    }

    public int getVideoHeight() {
        Configuration configuration = ContextHolder.getContext().getResources().getConfiguration();
        boolean isPort = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        int height = isPort ? UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][0] : UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][1];
        return getIntOption("video-height", MediaUtil.alignTo16(height));
    }

    public int getVideoFps() {
        return getIntOption("video-fps", UConstants.VIDEO_FPS);
    }

    public int getVideoBitrate() {
        return getIntOption("video-bitrate", UConstants.VIDEO_BITRATE);
    }

    public int getKeyFrameInterval() {
        return getIntOption("video-keyframe-interval", UConstants.VIDEO_GOP_IN_SECOND);
    }

    public int getAudioSampleRate() {
        return getIntOption("audio-sample-rate", UConstants.AUDIO_SAMPLE_RATE);
    }

    public int getAudioChannelConfig() {
        return getIntOption("audio-channel-config", AudioFormat.CHANNEL_IN_STEREO);
    }

    public int getAudioChannelCount() {
        int channelConfiguration = getAudioChannelConfig();
        int audioChannelCount;
        // CHANNEL_IN_MONO gives 1 and CHANNEL_IN_STEREO gives 2; any other config value is treated
        // as 1 channel.
        switch (channelConfiguration) {
            case AudioFormat.CHANNEL_IN_MONO:
                audioChannelCount = 1;
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                audioChannelCount = 2;
                break;
            default:
                audioChannelCount = 1;
                break;
        }
        return audioChannelCount;
    }

    public String createClipPath() {
        String outputDir = getStringOption("cache-dir", null);
        if (TextUtils.isEmpty(outputDir)) {
            return StoragePaths.createClipPath();
        } else {
            // The directory is joined to names by plain concatenation, so it needs a trailing
            // separator; the dummy name makes makeParentDirs create the directory itself.
            OutputDirs.makeParentDirs(outputDir + "1.mp4");
            // Names are unique per millisecond only, so two calls within the same millisecond
            // return the same path.
            return outputDir + "movieous_rececord_" + System.currentTimeMillis() + ".mp4";
        }
    }

    private int getIntOption(String key, int defaultValue) {
        if (options == null) {
            return defaultValue;
        } else {
            return options.optInt(key, defaultValue);
        }
    }

    private String getStringOption(String key, String defaultValue) {
        if (options == null) {
            return defaultValue;
        } else {
            return options.optString(key, defaultValue);
        }
    }
}
