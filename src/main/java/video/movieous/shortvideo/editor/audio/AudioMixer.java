/*
 * Mixes music clips into a video's audio in two ways. On export, writeAudioFrame first scales the
 * video's own 16-bit PCM by originVolume. For each clip it then finds the byte range of the frame
 * that the clip's window covers, keeps a per-clip AudioConvertManager positioned at the matching
 * clip time, and mixes its samples into that range in 4096-byte chunks. In preview,
 * onPositionChanged starts, seeks or pauses a per-clip AudioPlayer from the video position. Every
 * public method is synchronized, so calls from different threads never interleave over the clip
 * list.
 */
package video.movieous.shortvideo.editor.audio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.audio.converter.AudioConverter;
import video.movieous.engine.media.audio.player.AudioPlayer;
import video.movieous.media.ULog;
import video.movieous.media.model.UMixAudioFile;

/**
 * Mixes music clips into the video's audio. Each clip sounds inside its window of the video,
 * [startMsInVideo, startMsInVideo + durationMs) (durationMs 0: to the end), from its own startMs.
 * On export, writeAudioFrame mixes the clips into each decoded frame; in preview, the position
 * updates play each clip at its place.
 */
public class AudioMixer {
    private static final String TAG = "AudioMixer";
    private static final int CHUNK_BYTES = 4096;
    /** A frame further than this from where a clip's decoding stands makes it seek. */
    private static final long RESYNC_US = 50 * 1000;

    private final List<Clip> clips = new ArrayList<>();
    private final AudioConverter scaler = new AudioConverter();
    private int sampleRate = 44100;
    private int channels = 2;
    private float originVolume = 1.f;

    private static class Clip {
        final UMixAudioFile file;
        AudioPlayer player;
        AudioConvertManager mixer;
        /**
         * This is the video time in microseconds at which the clip's decoder should continue. The
         * value -1 matches no real frame start, so prepareMixer seeks.
         */
        long nextUs = -1;

        Clip(UMixAudioFile file) {
            this.file = file;
        }

        /**
         * Uses the same window test in microseconds as writeAudioFrame: startMsInVideo 2000 with
         * durationMs 3000 covers 2,000,000 up to 4,999,999 us.
         */
        boolean inside(long us) {
            return us >= file.startMsInVideo * 1000L
                    && (file.durationMs <= 0 || us < (file.startMsInVideo + file.durationMs) * 1000L);
        }

        void release() {
            if (player != null) {
                player.release();
                player = null;
            }
            releaseMixer();
        }

        void releaseMixer() {
            if (mixer != null) {
                mixer.destroy();
                mixer = null;
            }
            nextUs = -1;
        }
    }

    public synchronized void addClip(UMixAudioFile file) {
        clips.add(new Clip(file));
    }

    /**
     * Matches by identity, not equals, and removes every clip built from that exact object,
     * releasing its player and decoder.
     */
    public synchronized void removeClip(UMixAudioFile file) {
        for (int i = clips.size() - 1; i >= 0; i--) {
            if (clips.get(i).file == file) {
                clips.remove(i).release();
            }
        }
    }

    public synchronized void clearClips() {
        for (Clip clip : clips) {
            clip.release();
        }
        clips.clear();
    }

    /**
     * Format of the frames given to writeAudioFrame (16-bit PCM).
     */
    public synchronized void setSourceFormat(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        for (Clip clip : clips) {
            clip.releaseMixer();
        }
    }

    /**
     * Volume of the video's own audio in the mix.
     */
    public synchronized void setOriginVolume(float volume) {
        originVolume = volume;
    }

    /**
     * Mixes into frame (from its position, size bytes, starting at ptsUs of the video) the part of
     * every clip whose window covers it. The frame's position is not moved.
     */
    public synchronized void writeAudioFrame(ByteBuffer frame, int size, long ptsUs) {
        // The video's own samples are scaled in place only when originVolume is not 1, so full
        // volume costs nothing. If initMixer fails, the frame keeps its original level.
        if (originVolume != 1.f && scaler.initMixer(size)) {
            scaler.mix(frame, frame.position(), originVolume, frame, frame.position(), 0, frame, frame.position(), 16, size);
        }
        // endUs is where the frame ends. For 4096 bytes of 44.1 kHz stereo, that is 1024 sample
        // frames, or 23,219 us.
        long endUs = ptsUs + bytesToUs(size);
        for (Clip clip : clips) {
            UMixAudioFile file = clip.file;
            long fromUs = Math.max(ptsUs, file.startMsInVideo * 1000L);
            long toUs = file.durationMs > 0 ? Math.min(endUs, (file.startMsInVideo + file.durationMs) * 1000L) : endUs;
            if (!file.needMixAudio || fromUs >= toUs) {
                continue;
            }
            // Example at 44.1 kHz stereo: a 4096-byte frame at ptsUs 0 and a clip from 10 ms with
            // no duration. offset = usToBytes(10000) = 441 * 4 = 1764, and len = min(4096,
            // usToBytes(23219) = 4092) - 1764 = 2328.
            int offset = usToBytes(fromUs - ptsUs);
            int len = Math.min(size, usToBytes(toUs - ptsUs)) - offset;
            if (len <= 0 || !prepareMixer(clip, fromUs)) {
                continue;
            }
            clip.mixer.setSourceVolume(1.f);
            clip.mixer.setMusicVolume(file.volume);
            // Each step works on a duplicate, so frame's own position and limit never change. A
            // len of 9000 runs as 4096, 4096 and 808 bytes.
            for (int done = 0; done < len; done += CHUNK_BYTES) {
                ByteBuffer part = frame.duplicate();
                part.position(frame.position() + offset + done);
                clip.mixer.mixInto(part, part, Math.min(CHUNK_BYTES, len - done));
            }
            // Records where this clip's decoding will continue, so the next adjacent frame skips
            // the seek in prepareMixer.
            clip.nextUs = toUs;
        }
    }

    private boolean prepareMixer(Clip clip, long fromUs) {
        // The decoder is reused when this frame starts within 50 ms of where the last mixed part
        // ended; a larger gap, such as a jump in the video, repositions it.
        if (clip.mixer != null && Math.abs(clip.nextUs - fromUs) <= RESYNC_US) {
            return true;
        }
        if (clip.mixer == null) {
            clip.mixer = new AudioConvertManager();
            clip.mixer.setSourceFormat(sampleRate, channels, 16, 4 * CHUNK_BYTES);
            // A clip that cannot be set up is logged and skipped for this frame. Its decoder is
            // dropped, so setup is tried again on the next frame.
            if (!clip.mixer.setup(clip.file.path, true)) {
                ULog.e(TAG, "cannot decode clip: " + clip.file.path);
                clip.releaseMixer();
                return false;
            }
        }
        // Maps video time to clip time: with startMs 5000, startMsInVideo 2000 and fromUs
        // 3,000,000, the decoder seeks to 5000 + 3000 - 2000 = 6000 ms.
        clip.mixer.seekTo(clip.file.startMs + fromUs / 1000 - clip.file.startMsInVideo);
        return true;
    }

    private long bytesToUs(int bytes) {
        // Divides by the bytes per sample frame first, so a partial sample frame counts for
        // nothing before the conversion to microseconds.
        return bytes / (2L * channels) * 1000000L / sampleRate;
    }

    /**
     * Truncates to whole sample frames before scaling to bytes, so offsets and lengths are always
     * multiples of 2 * channels.
     */
    private int usToBytes(long us) {
        return (int) (us * sampleRate / 1000000L) * 2 * channels;
    }

    /**
     * Preview: plays each clip whose window holds the video position, from its place in the clip,
     * and pauses the others.
     */
    public synchronized void onPositionChanged(int ms) {
        for (Clip clip : clips) {
            if (clip.inside(ms * 1000L)) {
                if (clip.player == null) {
                    clip.player = new AudioPlayer();
                    clip.player.setDataSource(clip.file.path);
                }
                // A clip already playing is left alone, so repeated position updates do not
                // re-seek it. Only a stopped or paused one is given its volume, seeked and
                // started.
                if (!clip.player.isPlaying()) {
                    clip.player.setVolume(clip.file.volume);
                    // Example: the video at 2500 ms, startMsInVideo 2000 and startMs 0 give a seek
                    // to 500 ms in the clip.
                    clip.player.seekTo(clip.file.startMs + ms - clip.file.startMsInVideo);
                    clip.player.start();
                }
            } else if (clip.player != null) {
                clip.player.pause();
            }
        }
    }

    /**
     * The video reached its end: the clips pause until the next position update.
     */
    public synchronized void onCompletion() {
        for (Clip clip : clips) {
            if (clip.player != null) {
                clip.player.pause();
            }
        }
    }

    /**
     * The players are stopped but kept; only clip removal, clearClips or release frees them.
     */
    public synchronized void stop() {
        for (Clip clip : clips) {
            if (clip.player != null) {
                clip.player.stop();
            }
        }
    }

    /**
     * Frees every clip's player and decoder, empties the clip list and releases the scaler used
     * for originVolume.
     */
    public synchronized void release() {
        clearClips();
        scaler.releaseMixer();
    }
}
