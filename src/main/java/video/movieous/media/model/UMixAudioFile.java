/*
 * Holds one audio track to mix: its path, millisecond offsets and length, volume and mixing flags.
 */
package video.movieous.media.model;

public class UMixAudioFile {

    public String path;
    public int startMs;
    public int startMsInVideo;
    public int durationMs;
    public float volume = 1.0f;
    public boolean isRealStream;
    public boolean needMixAudio = true;

}
