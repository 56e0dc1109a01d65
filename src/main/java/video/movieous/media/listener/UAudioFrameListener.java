package video.movieous.media.listener;

import java.nio.ByteBuffer;

public interface UAudioFrameListener {
    /**
     * Every method is a no-op by default, so implementers override only what they need.
     */
    default void onAudioRecordFailed(int errorCode) {
    }

    /**
     * 音频数据通知
     *
     * @param pcmBuffer  pcm 数据
     * @param bufferSize pcm 数据长度
     * @param timestamp  pcm 数据的时间戳
     */
    default void onAudioFrameAvailable(ByteBuffer pcmBuffer, int bufferSize, long timestamp) {
    }
}
