/*
 * Checks media rules end to end over in-memory containers registered with Robolectric shadows. The
 * clip helpers write sample tables, and samples() reads a written file back in time order as
 * "track:size@ms" for exact comparison. Tests cover joining files with continued timestamps and a
 * key-frame cut, a sink that holds samples until every track has a format, PCM resampling and
 * clipped mixing, music mixed into microphone PCM or into a time window, looping frame timestamps,
 * AVC level selection and per-frame export times.
 */
package video.movieous.engine.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.ShadowCodecSurfaces;
import standin.ShadowEglPresentationTime;
import standin.ShadowEglWindowSurfaces;
import standin.ShadowFrameSurfaceTexture;
import standin.ShadowMediaContainer;
import video.movieous.engine.offscreen.OffscreenVideo;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.audio.converter.AudioConverter;
import video.movieous.engine.media.decoder.VideoFrameProvider;
import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.model.UMixAudioFile;
import video.movieous.shortvideo.editor.audio.AudioMixer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaContainer.class, ShadowMediaContainer.Extractor.class})
public class MediaRulesTest {

    // Registers each format as a track whose data is f's "n" samples of 16-bit value 1000.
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
        // "n" is a test-only key holding the sample count, half the byte count of 16-bit PCM.
        f.setInteger("n", sampleBytes / 2);
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        return f;
    }

    private static byte[] pcm(int samples, int value) {
        // Little-endian 16-bit samples, all equal to value, so mixes can be checked as simple
        // sums.
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            b.putShort((short) value);
        }
        return b.array();
    }

    /** A file of the container: video samples of vBytes every videoStepUs, key frames every
     * keyStepUs, beside audio samples of aBytes every audioStepUs. */
    private static String clip(long durationUs, int vBytes, int aBytes, long videoStepUs, long keyStepUs,
            long audioStepUs) throws Exception {
        String path = File.createTempFile("clip", ".mp4").getPath();
        int v = ShadowMediaContainer.addTrack(path, track("video/avc", 2, durationUs));
        int a = ShadowMediaContainer.addTrack(path, track("audio/mp4a-latm", 2, durationUs));
        for (long us = 0; us < durationUs; us += videoStepUs) {
            // A video sample is a sync frame only when its time is a multiple of keyStepUs.
            ShadowMediaContainer.addSample(path, v, us, us % keyStepUs == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0, new byte[vBytes]);
        }
        for (long us = 0; us < durationUs; us += audioStepUs) {
            ShadowMediaContainer.addSample(path, a, us, MediaExtractor.SAMPLE_FLAG_SYNC, new byte[aBytes]);
        }
        return path;
    }

    /** A written file's samples in time order, read back as "track:size@ms". */
    private static String samples(String path) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // All tracks are selected so the extractor interleaves them by time.
            extractor.selectTrack(i);
        }
        StringBuilder samples = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
            samples.append(' ').append(extractor.getSampleTrackIndex()).append(':').append(size)
                    .append('@').append(extractor.getSampleTime() / 1000);
        }
        extractor.release();
        return samples.toString().trim();
    }

    // Waits up to 10 seconds for onCombineFinished, fails unless it reports success, and returns
    // the output's samples.
    private static String combine(List<String> in, int startMs, List<String> progress) throws Exception {
        String out = File.createTempFile("out", ".mp4").getPath();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new VideoCombiner(in, out, new VideoCombiner.CombineListener() {
            public void onCombineProcessing(int index, int count) {
                progress.add(index + "/" + count);
            }

            public void onCombineFinished(boolean success, String outFile) {
                done.complete(success);
            }
        }).setStartTimeMs(startMs).start();
        assertTrue(done.get(10, TimeUnit.SECONDS));
        return samples(out);
    }

    @Test
    public void combinerContinuesTimesAcrossFilesAndCutsFromAKeyFrame() throws Exception {
        // In clip a, video runs every 200 ms with keys at 0, 400 and 800, and audio at 0 and 500.
        // In clip b, video and audio run every 400 ms.
        String a = clip(1000000, 10, 4, 200000, 400000, 500000);
        String b = clip(800000, 6, 2, 400000, 400000, 400000);
        List<String> progress = new ArrayList<>();
        // b's samples follow a's shifted by a's 1000 ms duration, landing at 1000 and 1400;
        // progress is reported once per file.
        assertEquals("0:10@0 1:4@0 0:10@200 0:10@400 1:4@500 0:10@600 0:10@800 0:6@1000 1:2@1000 0:6@1400 1:2@1400",
                combine(List.of(a, b), 0, progress));
        assertEquals(List.of("1/2", "2/2"), progress);
        // from 700 ms: from a's key frame at 400 ms, the audio with it
        assertEquals("0:10@0 1:4@100 0:10@200 0:10@400 0:6@600 1:2@600 0:6@1000 1:2@1000",
                combine(List.of(a, b), 700, new ArrayList<>()));
    }

    @Test
    public void sinkHoldsSamplesUntilEveryTrackHasItsFormat() throws Exception {
        String path = File.createTempFile("sink", ".mp4").getPath();
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaSink sink = new MediaSink(muxer);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 3, 40000, 0);
        // Only the video track has a format, so the sink must hold this sample rather than write
        // it.
        sink.setOutputFormat(MediaSink.TrackType.VIDEO, track("video/avc", 2, 1));
        // the muxer refuses samples before it starts, which needs both tracks
        sink.writeSampleData(MediaSink.TrackType.VIDEO, ByteBuffer.allocate(8), info);
        sink.setOutputFormat(MediaSink.TrackType.AUDIO, track("audio/mp4a-latm", 2, 1));
        info.set(0, 5, 50000, 0);
        sink.writeSampleData(MediaSink.TrackType.AUDIO, ByteBuffer.allocate(8), info);
        muxer.stop();
        // The expected 0 and 10 ms for samples given at 40 and 50 ms show the written times
        // counted from the first sample.
        assertEquals("0:3@0 1:5@10", samples(path));
    }

    private static short[] shorts(ByteBuffer b, int from, int len) {
        short[] s = new short[len / 2];
        // Works on a duplicate so the caller's buffer keeps its position and byte order.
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
        // From 8000 Hz mono to 16000 Hz stereo, 4 samples become 8 frames of 2 channels: 16
        // shorts, 32 bytes.
        assertEquals(32, c.resample(ramp, 0, 8, out, 0, 64));
        // New samples fall halfway between neighbours (50, 150, 250). The last frames repeat 300,
        // since no later sample follows.
        assertArrayEquals(new short[]{0, 0, 50, 50, 100, 100, 150, 150, 200, 200, 250, 250, 300, 300, 300, 300},
                shorts(out, 0, 32));
        assertTrue(c.initResampler(44100, 2, 16, 44100, 1, 16));
        ByteBuffer stereo = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1000).putShort((short) 3000);
        // Stereo to mono averages the pair: (1000 + 3000) / 2 = 2000, so 4 bytes in give 2 out.
        assertEquals(2, c.resample(stereo, 0, 4, out, 0, 64));
        assertEquals(2000, shorts(out, 0, 2)[0]);

        assertTrue(c.initMixer(6));
        ByteBuffer a = ByteBuffer.wrap(pcm(1, 30000)), b = ByteBuffer.wrap(pcm(1, 30000));
        // 30000 + 30000 overflows a short, so the result is clipped to 32767; the negative case
        // clips to -32768.
        c.mix(a, 0, 1f, b, 0, 1f, out, 0, 16, 2);
        assertEquals(Short.MAX_VALUE, shorts(out, 0, 2)[0]);
        c.mix(ByteBuffer.wrap(pcm(1, -30000)), 0, 1f, ByteBuffer.wrap(pcm(1, -30000)), 0, 1f, out, 0, 16, 2);
        assertEquals(Short.MIN_VALUE, shorts(out, 0, 2)[0]);
        // Each input is scaled by its own volume before summing: 1000 * 0.5 + 2000 * 0.25 = 1000.
        c.mix(ByteBuffer.wrap(pcm(1, 1000)), 0, .5f, ByteBuffer.wrap(pcm(1, 2000)), 0, .25f, out, 0, 16, 2);
        assertEquals(1000, shorts(out, 0, 2)[0]);
    }

    @Test
    public void convertManagerMixesMusicIntoMicrophonePcm() throws Exception {
        MediaFormat music = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1);
        music.setInteger("n", 22050);
        AudioConvertManager manager = new AudioConvertManager();
        manager.setSourceFormat(44100, 2, 16, 8192);
        // The music is one second of 1000 at 22050 Hz mono; true here, against the false passed
        // for an unlooped file below.
        assertTrue(manager.setup(file("music", music), true));
        ByteBuffer mic = ByteBuffer.wrap(pcm(2048, 500));
        manager.mixInto(mic, mic, 4096);
        for (short s : shorts(mic, 0, 4096)) {
            // A constant 1000 survives resampling to 44100 Hz stereo, so every mixed sample is 500
            // + 1000.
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
        // 8820 bytes is 4410 mono samples, 100 ms at 44100 Hz, starting at 1000 ms.
        ByteBuffer frame = ByteBuffer.allocate(8820);
        mixer.writeAudioFrame(frame, 8820, 1000000);
        short[] s = shorts(frame, 0, 8820);
        // The clip starts 50 ms into the frame: 50 * 44.1 = sample 2205. It ends at 80 ms, sample
        // 3528, which is excluded. Inside, the volume of 0.5 turns 1000 into 500.
        assertEquals(0, s[2204]);
        assertEquals(500, s[2205]);
        assertEquals(500, s[3527]);
        assertEquals(0, s[3528]);
        mixer.release();
    }

    @Test
    public void frameProviderCountsTimeOnAcrossLoops() throws Exception {
        List<Long> dts = Collections.synchronizedList(new ArrayList<>());
        // Seven frames need more than two passes of the three-frame, 300 ms clip.
        CountDownLatch frames = new CountDownLatch(7);
        VideoFrameProvider provider = new VideoFrameProvider().setLoop(true)
                .setFrameCallback((buffer, size, pts, d, endOfStream) -> {
                    dts.add(d / 1000);
                    frames.countDown();
                });
        assertTrue(provider.init(clip(300000, 4, 2, 100000, 100000, 300000)));
        assertTrue(provider.start());
        assertTrue(frames.await(5, TimeUnit.SECONDS));
        provider.stop();
        // the second pass starts one frame after the first one's last frame
        assertEquals(List.of(0L, 100L, 200L, 300L, 400L, 500L, 600L), dts.subList(0, 7));
    }

    @Test
    public void convertManagerMutesMusicAndMixesPastTheEndOfAnUnloopedFile() throws Exception {
        String music = File.createTempFile("short", ".mp4").getPath();
        int track = ShadowMediaContainer.addTrack(music, track("audio/mp4a-latm", 2, 60000));
        for (long us = 0; us < 60000; us += 10000) {
            // Six 10 ms samples make a 60 ms file, far shorter than the mixes that follow.
            ShadowMediaContainer.addSample(music, track, us, MediaExtractor.SAMPLE_FLAG_SYNC, pcm(256, 1000));
        }
        AudioConvertManager manager = new AudioConvertManager();
        manager.setSourceFormat(44100, 2, 16, 8192);
        assertTrue(manager.setup(music, false));
        assertTrue(manager.mute());
        ByteBuffer mic = ByteBuffer.wrap(pcm(2048, 500));
        manager.mixInto(mic, mic, 4096);
        // Muted music adds nothing, so the microphone's 500 is unchanged.
        assertEquals(500, shorts(mic, 0, 4096)[0]);
        // each mix reaches the end of the file again
        CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 20; i++) {
                manager.mixInto(mic, mic, 4096);
            }
        }).get(10, TimeUnit.SECONDS);
        manager.destroy();
    }

    private static int level(int width, int height) {
        // High profile at 4 Mbit/s and 30 fps; only the size changes between the calls below.
        return MediaUtil.createAvcFormatWithProfile(width, height, 4000000, 30, CodecProfileLevel.AVCProfileHigh, 0)
                .getInteger(MediaFormat.KEY_LEVEL);
    }

    @Test
    public void encoderFormatAsksForALevelThatCoversItsSizeAndRate() {
        assertTrue(level(1280, 720) >= CodecProfileLevel.AVCLevel31);
        // The level must be at least 3.1 for 720p and at least 4 for 1080p.
        assertTrue(level(1920, 1080) >= CodecProfileLevel.AVCLevel4);
    }

    @Test
    @Config(shadows = {ShadowEglWindowSurfaces.class, ShadowEglPresentationTime.class, ShadowCodecSurfaces.class,
            ShadowFrameSurfaceTexture.class})
    public void offscreenExportTellsEachFrameItsTimeInMicroseconds() throws Exception {
        List<Long> times = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<String> done = new CompletableFuture<>();
        // The clip's video frames sit at 0, 100 and 200 ms.
        new OffscreenVideo(clip(300000, 5, 4, 100000, 100000, 300000)).setDrawListener(times::add)
                .setSaveListener(new UVideoSaveListener() {
                    public void onVideoSaveSuccess(String dstPath) {
                        done.complete("success");
                    }
                }).save(File.createTempFile("export", ".mp4").getPath());
        assertEquals("success", done.get(10, TimeUnit.SECONDS));
        // The draw listener must get each frame's time in microseconds, not milliseconds.
        assertEquals(List.of(0L, 100000L, 200000L), times);
    }
}
