/*
 * Tests UMediaUtil in three areas. getMetadata merges track formats from the extractor shadow with
 * keys from the retriever shadow. getVideoThumb delivers scaled frames at evenly spaced times.
 * fastStartMp4 moves the moov box ahead of mdat and shifts the stco chunk offsets by the size of
 * moov. The MP4 is built by hand from the box, ints and concat helpers, so every offset can be
 * worked out exactly.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.base.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class UMediaUtilTest {

    @Test
    public void metadataReportsTheRegisteredFile() throws Exception {
        // The temp file stays empty; both shadows answer by path.
        String path = File.createTempFile("meta", ".mp4").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat("video/avc", 640, 480), new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "2");

        MediaUtil.Metadata m = UMediaUtil.getMetadata(path);
        assertEquals(640, m.width);
        assertEquals(480, m.height);
        assertEquals(3000, m.duration);
        assertEquals(90, m.rotation);
        assertEquals(2, m.tracks);
        assertTrue(m.hasVideo && m.hasAudio);
        // Sample rate and channel count come from the audio track's format, not from any retriever
        // key.
        assertEquals(44100, m.sampleRate);
        assertEquals(2, m.channelCount);
    }

    @Test
    public void videoThumbsComeAtTheRequestedSizeAndTimes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContextHolder.init(context);
        Uri uri = Uri.fromFile(File.createTempFile("thumbs", ".mp4"));
        // Registers frames at 0, 1000 and 2000 ms. The shadow takes microseconds, hence ms * 1000.
        for (long ms = 0; ms <= 2000; ms += 1000) {
            ShadowMediaMetadataRetriever.addFrame(context, uri, ms * 1000,
                    Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
        List<Long> times = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // Asks for 3 thumbs from 0 to 2000 ms, which are 1000 ms apart. Each 320x240 frame is
        // scaled to 40x30, and times come back in milliseconds.
        UMediaUtil.getVideoThumb(uri, 3, 0, 2000, 40, 30, (bitmap, time) -> {
            assertEquals(40, ((Bitmap) bitmap).getWidth());
            assertEquals(30, ((Bitmap) bitmap).getHeight());
            times.add((Long) time);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(0L, 1000L, 2000L), times);
    }

    @Test
    public void fastStartPutsMoovFirstAndShiftsChunkOffsets() throws Exception {
        // 16 bytes: an 8-byte header, "isom" and four zero bytes.
        byte[] ftyp = box("ftyp", "isom".getBytes(), new byte[4]);
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // 17 bytes. first = 16 + 8 = 24 is where the first sample sits in the input file.
        byte[] mdat = box("mdat", samples);
        int first = ftyp.length + 8;
        // The body holds version and flags (0), an entry count of 3, and offsets 24, 27 and 30;
        // with its header it is 28 bytes.
        byte[] stco = box("stco", ints(0, 3, first, first + 3, first + 6));
        // Each nesting level adds 8 bytes: stbl is 36, minf 44, mdia 52, trak 60 and moov 68.
        byte[] moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", stco)))));
        File in = File.createTempFile("slow", ".mp4");
        File out = new File(in.getPath() + ".fast.mp4");
        // The input has moov last: ftyp, then mdat, then moov.
        Files.write(in.toPath(), concat(ftyp, mdat, moov));

        assertEquals(0, UMediaUtil.fastStartMp4(in.getPath(), out.getPath()));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        // 16 + 68 + 17 = 101 bytes; the length is unchanged.
        assertEquals(ftyp.length + moov.length + mdat.length, b.limit());
        // The type of the second box, at byte 20, is now moov.
        assertEquals("moov", new String(b.array(), ftyp.length + 4, 4));
        // stco ends moov, so it starts at 16 + 68 - 28 = 56. Adding 16 skips its size, type,
        // version and flags, and count, landing on the entries at 72.
        int entries = ftyp.length + moov.length - stco.length + 16;
        for (int i = 0; i < 3; i++) {
            int offset = b.getInt(entries + 4 * i);
            // Each offset gains the 68 bytes of moov: 24 becomes 92, which is 16 + 68 + 8, where
            // samples 1, 2 and 3 now sit.
            assertEquals(first + 3 * i + moov.length, offset);
            assertArrayEquals(new byte[]{samples[3 * i], samples[3 * i + 1], samples[3 * i + 2]},
                    new byte[]{b.get(offset), b.get(offset + 1), b.get(offset + 2)});
        }
        // A missing input returns -1 instead of throwing.
        assertEquals(-1, UMediaUtil.fastStartMp4(in.getPath() + ".missing", out.getPath()));
    }

    /**
     * Prefixes the body with a big-endian size that counts the 8-byte header, followed by the
     * four-letter type.
     */
    private static byte[] box(String type, Object... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), type.getBytes(), body);
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /**
     * Joins byte arrays in order and skips any part that is not a byte array.
     */
    private static byte[] concat(Object... parts) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof byte[]) {
                os.writeBytes((byte[]) p);
            }
        }
        return os.toByteArray();
    }
}
