package video.movieous.engine.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.audio.converter.AudioConverter;
import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.media.model.UMixAudioFile;
import video.movieous.shortvideo.editor.audio.AudioMixer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRulesTest.RecordingMuxer.class)
public class MediaRulesTest {

    /** Records what reaches the muxer: {track, size, ptsUs}. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        static final List<List<Long>> samples = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset,
                                                    int size, long ptsUs, int flags) {
            samples.add(Arrays.asList((long) track, (long) size, ptsUs));
        }
    }

    @Before
    public void clear() {
        RecordingMuxer.samples.clear();
    }

    private static String file(String name, MediaFormat... formats) throws Exception {
        String path = File.createTempFile(name, ".mp4").getPath();
        for (MediaFormat f : formats) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, pcm(f.getInteger("n"), 1000));
        }
        return path;
    }

    private static MediaFormat track(String mime, int sampleBytes, long durationUs) {
        MediaFormat f = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 64, 48)
                : MediaFormat.createAudioFormat(mime, 44100, 1);
        f.setInteger("n", sampleBytes / 2);
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        return f;
    }

    private static byte[] pcm(int samples, int value) {
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            b.putShort((short) value);
        }
        return b.array();
    }

    private static List<List<Long>> combine(List<String> in, int startMs, List<String> progress) throws Exception {
        RecordingMuxer.samples.clear();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new VideoCombiner(in, File.createTempFile("out", ".mp4").getPath(), new VideoCombiner.CombineListener() {
            public void onCombineProcessing(int index, int count) {
                progress.add(index + "/" + count);
            }

            public void onCombineFinished(boolean success, String outFile) {
                done.complete(success);
            }
        }).setStartTimeMs(startMs).start();
        assertTrue(done.get(10, TimeUnit.SECONDS));
        return new ArrayList<>(RecordingMuxer.samples);
    }

    @Test
    public void combinerContinuesTimesAcrossFilesAndCutsToTheRange() throws Exception {
        String a = file("aaa", track("video/avc", 10, 1000000), track("audio/mp4a-latm", 4, 1000000));
        String b = file("bbb", track("video/avc", 6, 800000), track("audio/mp4a-latm", 2, 800000));
        List<String> progress = new ArrayList<>();
        // Under the host every sample of a registered track lies at time 0 of its file.
        assertEquals(List.of(List.of(0L, 10L, 0L), List.of(1L, 4L, 0L),
                        List.of(0L, 6L, 1000000L), List.of(1L, 2L, 1000000L)),
                combine(List.of(a, b), 0, progress));
        assertEquals(List.of("1/2", "2/2"), progress);
        assertEquals(List.of(List.of(0L, 6L, 500000L), List.of(1L, 2L, 500000L)),
                combine(List.of(a, b), 500, new ArrayList<>()));
    }

    @Test
    public void sinkHoldsSamplesUntilEveryTrackHasItsFormat() throws Exception {
        MediaSink sink = new MediaSink(new MediaMuxer(File.createTempFile("sink", ".mp4").getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 3, 40, 0);
        sink.setOutputFormat(MediaSink.TrackType.VIDEO, track("video/avc", 2, 1));
        sink.writeSampleData(MediaSink.TrackType.VIDEO, ByteBuffer.allocate(8), info);
        assertEquals(0, RecordingMuxer.samples.size());
        sink.setOutputFormat(MediaSink.TrackType.AUDIO, track("audio/mp4a-latm", 2, 1));
        info.set(0, 5, 50, 0);
        sink.writeSampleData(MediaSink.TrackType.AUDIO, ByteBuffer.allocate(8), info);
        assertEquals(List.of(List.of(0L, 3L, 40L), List.of(1L, 5L, 50L)), RecordingMuxer.samples);
    }

    private static short[] shorts(ByteBuffer b, int from, int len) {
        short[] s = new short[len / 2];
        b.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(from).asShortBuffer().get(s);
        return s;
    }

    @Test
    public void converterResamplesRateAndChannelsAndMixesClipped() {
        AudioConverter c = new AudioConverter();
        assertTrue(c.initResampler(8000, 1, 16, 16000, 2, 16));
        ByteBuffer ramp = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0)
                .putShort((short) 100).putShort((short) 200).putShort((short) 300);
        ByteBuffer out = ByteBuffer.allocate(64);
        assertEquals(32, c.resample(ramp, 0, 8, out, 0, 64));
        assertArrayEquals(new short[]{0, 0, 50, 50, 100, 100, 150, 150, 200, 200, 250, 250, 300, 300, 300, 300},
                shorts(out, 0, 32));
        assertTrue(c.initResampler(44100, 2, 16, 44100, 1, 16));
        ByteBuffer stereo = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1000).putShort((short) 3000);
        assertEquals(2, c.resample(stereo, 0, 4, out, 0, 64));
        assertEquals(2000, shorts(out, 0, 2)[0]);

        assertTrue(c.initMixer(6));
        ByteBuffer a = ByteBuffer.wrap(pcm(1, 30000)), b = ByteBuffer.wrap(pcm(1, 30000));
        c.mix(a, 0, 1f, b, 0, 1f, out, 0, 16, 2);
        assertEquals(Short.MAX_VALUE, shorts(out, 0, 2)[0]);
        c.mix(ByteBuffer.wrap(pcm(1, -30000)), 0, 1f, ByteBuffer.wrap(pcm(1, -30000)), 0, 1f, out, 0, 16, 2);
        assertEquals(Short.MIN_VALUE, shorts(out, 0, 2)[0]);
        c.mix(ByteBuffer.wrap(pcm(1, 1000)), 0, .5f, ByteBuffer.wrap(pcm(1, 2000)), 0, .25f, out, 0, 16, 2);
        assertEquals(1000, shorts(out, 0, 2)[0]);
    }

    @Test
    public void convertManagerMixesMusicIntoMicrophonePcm() throws Exception {
        MediaFormat music = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1);
        music.setInteger("n", 22050);
        AudioConvertManager manager = new AudioConvertManager();
        manager.setSourceFormat(44100, 2, 16, 8192);
        assertTrue(manager.setup(file("music", music), true));
        ByteBuffer mic = ByteBuffer.wrap(pcm(2048, 500));
        manager.mixInto(mic, mic, 4096);
        for (short s : shorts(mic, 0, 4096)) {
            assertEquals(1500, s);
        }
        manager.destroy();
    }

    @Test
    public void mixerMixesAClipOnlyInsideItsWindow() throws Exception {
        MediaFormat music = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        music.setInteger("n", 44100);
        UMixAudioFile clip = new UMixAudioFile();
        clip.path = file("clip", music);
        clip.startMsInVideo = 1050;
        clip.durationMs = 30;
        clip.volume = 0.5f;
        AudioMixer mixer = new AudioMixer();
        mixer.setSourceFormat(44100, 1);
        mixer.addClip(clip);
        ByteBuffer frame = ByteBuffer.allocate(8820);
        mixer.writeAudioFrame(frame, 8820, 1000000);
        short[] s = shorts(frame, 0, 8820);
        assertEquals(0, s[2204]);
        assertEquals(500, s[2205]);
        assertEquals(500, s[3527]);
        assertEquals(0, s[3528]);
        mixer.release();
    }
}
