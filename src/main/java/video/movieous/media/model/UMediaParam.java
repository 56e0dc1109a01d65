/*
 * Carries encoder and capture settings for video and audio, with defaults taken from the constants
 * below. The public constructor and the Builder both pass ten values into one private constructor,
 * which also sizes the audio capture buffer from the sample rate and channel layout. Fields are
 * public and mutable, so callers can change them after construction, and clone() gives an
 * independent copy by serializing and deserializing the whole object.
 */
package video.movieous.media.model;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import video.movieous.media.base.util.FormatUtil;

/**
 * 推流参数类
 * <p>
 * 内含一系列推流参数，若无特殊需求，可直接使用 {@link Builder} 进行创建。
 */
public class UMediaParam implements Serializable {
    //default value
    public static final int VIDEO_WIDTH = 720;
    public static final int VIDEO_HEIGHT = 1280;
    public static final int VIDEO_FPS = 30;
    public static final int I_FRAME_INTERVAL = 5;    //video GOP in seconds, 意味着每x (GOP) 秒一个 I 帧

    //使用公式：width * height * FPS * factor
    public static final int VIDEO_BITRATE = (int) (VIDEO_WIDTH * VIDEO_HEIGHT * VIDEO_FPS * 0.2);

    public static final int AUDIO_SAMPLE_RATE = 44100;  //Hz
    /**
     * 96 * 1024 = 98,304 bits per second.
     */
    public static final int AUDIO_BITRATE = 96 * 1024;
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final int AUDIO_CHANNEL_CFG = AudioFormat.CHANNEL_IN_STEREO;
    public static final int AUDIO_SAMPLE_SIZE = 2;  //bytes

    public static final int AVC_PROFILE = 0;

    /**
     * Neither constructor sets inputWidth, inputHeight or isStreaming, so they start at 0 and
     * false.
     */
    public int inputWidth;
    public int inputHeight;
    public int outputWidth;
    public int outputHeight;
    public int videoBitRate;
    public int frameRate;
    public int iFrameInterval;      //second
    public int avcProfile;
    public int sampleRate;
    public int audioBitRate;
    /**
     * Defaults to 16-bit PCM, but the buffer size below is always computed for 16-bit PCM rather
     * than from this field.
     */
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int audioBufferSize;
    public int audioSource;
    public int channelConfig;
    public boolean isStreaming;


    /**
     * Uses the same defaults as an untouched Builder, so this and new
     * Builder().createStreamPublisherParam() give the same field values.
     */
    public UMediaParam() {
        this(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BITRATE, VIDEO_FPS, I_FRAME_INTERVAL, AVC_PROFILE, AUDIO_SAMPLE_RATE, AUDIO_BITRATE, AUDIO_SOURCE, AUDIO_CHANNEL_CFG);
    }

    private UMediaParam(int outputWidth, int outputHeight, int videoBitRate, int frameRate, int iFrameInterval, int avcProfile, int sampleRate, int audioBitRate, int audioSource, int channelConfig) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.videoBitRate = videoBitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.avcProfile = avcProfile;
        this.sampleRate = sampleRate;
        this.audioBitRate = audioBitRate;
        // Twice the platform minimum for this rate and channel layout. If getMinBufferSize returns
        // a negative error code for an unsupported rate or layout, the doubled value is negative
        // too.
        audioBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
        this.audioSource = audioSource;
        this.channelConfig = channelConfig;
    }

    /**
     * Derived from channelConfig on each call, so it follows later changes to that field.
     */
    public int getChannelCount() {
        return FormatUtil.channelCount(channelConfig);
    }

    @Override
    public UMediaParam clone() {
        UMediaParam copy = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            copy = (UMediaParam) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Starts from the class defaults; width and height become outputWidth and outputHeight. No
     * setter changes profile, so built objects keep AVC_PROFILE.
     */
    public static class Builder {
        private int width = VIDEO_WIDTH;
        private int height = VIDEO_HEIGHT;
        private int videoBitRate = VIDEO_BITRATE;
        private int frameRate = VIDEO_FPS;
        private int iFrameInterval = I_FRAME_INTERVAL;
        private int profile = AVC_PROFILE;
        private int sampleRate = AUDIO_SAMPLE_RATE;
        private int audioBitRate = AUDIO_BITRATE;
        private int audioSource = AUDIO_SOURCE;
        private int channelCfg = AUDIO_CHANNEL_CFG;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setVideoBitRate(int videoBitRate) {
            this.videoBitRate = videoBitRate;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setIFrameInterval(int iFrameInterval) {
            this.iFrameInterval = iFrameInterval;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setAudioBitRate(int audioBitRate) {
            this.audioBitRate = audioBitRate;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setChannelCfg(int channelCfg) {
            this.channelCfg = channelCfg;
            return this;
        }

        /**
         * Each call builds a new object from the current settings, so one Builder can produce
         * several.
         */
        public UMediaParam createStreamPublisherParam() {
            return new UMediaParam(width, height, videoBitRate, frameRate, iFrameInterval, profile, sampleRate, audioBitRate, audioSource, channelCfg);
        }
    }
}
