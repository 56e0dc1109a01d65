// Stand-in for the MP4 container, which Robolectric does not model (its MediaMuxer writes only the
// samples' bytes, and its MediaExtractor gives one untimed sample per track that was registered by
// hand, never the end of samples, and no seeking):
// - ShadowMediaContainer (MediaMuxer; Robolectric's still writes the file) keeps, per output path,
//   each track's format and every sample written (bytes, time, flags); once the muxer stops they
//   are the file's record as a device's muxer writes it: times counted from the earliest sample,
//   key frames and audio samples sync, each track's duration its last sample plus the step before.
// - ShadowMediaContainer.Extractor (MediaExtractor) reads a path that has a record the way a
//   device's extractor reads the file: tracks and formats, selectTrack/unselectTrack, the selected
//   tracks' samples in time order (getSampleTrackIndex -1 at the end), and seekTo with the
//   previous, next and closest sync modes. Paths with no record go to Robolectric's extractor.
// - addTrack/addSample register a source file's tracks and timed samples in the same record.
// Register with @Config(shadows = {ShadowMediaContainer.class, ShadowMediaContainer.Extractor.class}).
// No project logic here.
package standin;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaMuxer.class)
public class ShadowMediaContainer extends ShadowMediaMuxer {
    private static final Map<String, List<Track>> FILES = new ConcurrentHashMap<>();
    private static final Map<Long, String> OPEN_PATHS = new ConcurrentHashMap<>();
    private static final Map<Long, List<Track>> OPEN_TRACKS = new ConcurrentHashMap<>();

    @RealObject private MediaMuxer muxer;

    private static final class Track {
        final MediaFormat format;
        final List<Sample> samples = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }
    }

    private static final class Sample {
        final byte[] data;
        final long timeUs;
        final int flags;

        Sample(byte[] data, long timeUs, int flags) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
        }
    }

    /** Registers a track of the source file at path; returns its index. */
    public static int addTrack(String path, MediaFormat format) {
        List<Track> tracks = FILES.computeIfAbsent(path, p -> new ArrayList<>());
        tracks.add(new Track(format));
        return tracks.size() - 1;
    }

    /** Registers the track's next sample; flags are MediaExtractor.SAMPLE_FLAG_*. */
    public static void addSample(String path, int track, long timeUs, int flags, byte[] data) {
        FILES.get(path).get(track).samples.add(new Sample(data, timeUs, flags));
    }

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
        OPEN_PATHS.put(handle, path);
        OPEN_TRACKS.put(handle, new ArrayList<>());
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        OPEN_TRACKS.get(handle).add(new Track(ReflectionHelpers.callConstructor(MediaFormat.class,
                ClassParameter.from(Map.class, map))));
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset,
            int size, long timeUs, int flags) {
        byte[] data = new byte[size];
        ByteBuffer bytes = buffer.duplicate();
        bytes.limit(offset + size).position(offset);
        bytes.get(data);
        OPEN_TRACKS.get(handle).get(track).samples.add(new Sample(data, timeUs, flags));
        ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        ShadowMediaMuxer.nativeStop(handle);
        List<Track> tracks = OPEN_TRACKS.remove(handle);
        long startUs = Long.MAX_VALUE;
        for (Track track : tracks) {
            for (Sample sample : track.samples) {
                startUs = Math.min(startUs, sample.timeUs);
            }
        }
        for (Track track : tracks) {
            List<Sample> samples = track.samples;
            // the container marks key frames sync, and every audio sample
            boolean audio = track.format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.get(i);
                boolean sync = audio || (sample.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                samples.set(i, new Sample(sample.data, sample.timeUs - startUs, sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0));
            }
            int n = samples.size();
            if (n > 0 && !track.format.containsKey(MediaFormat.KEY_DURATION)) {
                long last = samples.get(n - 1).timeUs;
                track.format.setLong(MediaFormat.KEY_DURATION, n > 1 ? 2 * last - samples.get(n - 2).timeUs : last);
            }
        }
        FILES.put(OPEN_PATHS.remove(handle), tracks);
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private List<Track> tracks;
        private int[] next;
        private final Set<Integer> selected = new HashSet<>();

        @Override
        @Implementation
        protected void setDataSource(String path) {
            tracks = FILES.get(path);
            if (tracks == null) {
                super.setDataSource(path);
            } else {
                next = new int[tracks.size()];
            }
        }

        /** The selected track whose next sample comes first, or -1 at the end. */
        private int current() {
            int best = -1;
            for (int t : selected) {
                if (next[t] < tracks.get(t).samples.size() && (best < 0
                        || sample(t).timeUs < sample(best).timeUs
                        || sample(t).timeUs == sample(best).timeUs && t < best)) {
                    best = t;
                }
            }
            return best;
        }

        private Sample sample(int track) {
            return tracks.get(track).samples.get(next[track]);
        }

        @Override
        @Implementation
        protected int getTrackCount() {
            return tracks == null ? super.getTrackCount() : tracks.size();
        }

        @Override
        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // Gives the recorded MediaFormat object itself, so a caller's changes stay in the
            // record, whereas the real MediaExtractor builds a new MediaFormat on each call.
            return tracks == null ? super.getTrackFormat(index) : tracks.get(index).format;
        }

        @Override
        @Implementation
        protected void selectTrack(int index) {
            if (tracks == null) {
                super.selectTrack(index);
            } else if (selected.add(index)) {
                next[index] = 0;
            }
        }

        @Override
        @Implementation
        protected void unselectTrack(int index) {
            if (tracks == null) {
                super.unselectTrack(index);
            } else {
                selected.remove(index);
            }
        }

        @Override
        @Implementation
        protected int getSampleTrackIndex() {
            return tracks == null ? super.getSampleTrackIndex() : current();
        }

        // Robolectric's extractor answers 0 here (the unshadowed native call)
        @Implementation
        protected long getSampleTime() {
            int t = current();
            return tracks == null ? 0 : t < 0 ? -1 : sample(t).timeUs;
        }

        @Implementation
        protected int getSampleFlags() {
            int t = current();
            return tracks == null ? 0 : t < 0 ? -1 : sample(t).flags;
        }

        @Override
        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (tracks == null) {
                return super.readSampleData(buffer, offset);
            }
            int t = current();
            if (t < 0) {
                return -1;
            }
            byte[] data = sample(t).data;
            buffer.clear();
            buffer.position(offset);
            buffer.put(data);
            buffer.limit(offset + data.length).position(offset);
            return data.length;
        }

        @Override
        @Implementation
        protected boolean advance() {
            if (tracks == null) {
                return super.advance();
            }
            int t = current();
            if (t >= 0) {
                next[t]++;
            }
            return current() >= 0;
        }

        /** Each selected track moves to its sync sample before, after or closest to timeUs. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int t : selected) {
                List<Sample> samples = tracks.get(t).samples;
                int before = -1, after = samples.size();
                for (int i = 0; i < samples.size(); i++) {
                    if ((samples.get(i).flags & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) {
                        continue;
                    }
                    if (samples.get(i).timeUs <= timeUs) {
                        before = i;
                    } else if (after == samples.size()) {
                        after = i;
                    }
                }
                if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
                    next[t] = before >= 0 ? before : after;
                } else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC || before < 0) {
                    next[t] = before >= 0 && samples.get(before).timeUs == timeUs ? before : after;
                } else {
                    next[t] = after == samples.size()
                            || timeUs - samples.get(before).timeUs <= samples.get(after).timeUs - timeUs ? before : after;
                }
            }
        }
    }
}
