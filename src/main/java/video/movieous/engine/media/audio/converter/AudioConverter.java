/*
 * Converts and mixes 16-bit little-endian PCM held in ByteBuffers at absolute offsets, and
 * rewrites MP4 files for fast start. initResampler must succeed before resample does anything;
 * resample then carries its fractional position and the previous buffer's last frame between
 * calls, so one converter serves one stream in order. initMixer only enables mix, which keeps no
 * state. fastStart scans the top-level boxes and, when moov lies after mdat, moves moov forward
 * and adds its size to every chunk offset.
 */
package video.movieous.engine.media.audio.converter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import video.movieous.media.ULog;

/**
 * 16-bit PCM resampling (rate and channel count, linear interpolation that carries its phase
 * across calls and holds a buffer's last frame to its end, so each call gives its full share of
 * output), clipped mixing of two PCM streams, and the MP4 fast-start rewrite.
 */
public class AudioConverter {
    private static final String TAG = "AudioConverter";

    private int srcRate;
    private int srcChannels;
    private int dstRate;
    private int dstChannels;
    private boolean resamplerReady;
    private boolean mixerReady;
    /** Position of the next output frame in input frames; -1 is the last frame of the last call. */
    private double phase;
    /**
     * The previous call's last input frame, used as the left end of interpolation while phase is
     * below 0.
     */
    private short[] lastFrame;

    public boolean initMixer(int bufferBytes) {
        mixerReady = bufferBytes > 0;
        return mixerReady;
    }

    /**
     * Only 16-bit PCM on both sides is taken; any other depth returns false.
     */
    public boolean initResampler(int srcRate, int srcChannels, int srcBits,
                                 int dstRate, int dstChannels, int dstBits) {
        resamplerReady = srcBits == 16 && dstBits == 16 && srcRate > 0 && dstRate > 0
                && srcChannels > 0 && dstChannels > 0;
        if (!resamplerReady) {
            ULog.e(TAG, "unsupported resample: " + srcRate + "/" + srcChannels + "/" + srcBits
                    + " -> " + dstRate + "/" + dstChannels + "/" + dstBits);
            return false;
        }
        this.srcRate = srcRate;
        this.srcChannels = srcChannels;
        this.dstRate = dstRate;
        this.dstChannels = dstChannels;
        phase = 0;
        lastFrame = new short[srcChannels];
        return true;
    }

    /**
     * Converts inLen bytes of in (from inOff) into out (from outOff, at most outLen bytes).
     * Positions and limits are not moved. Returns the bytes written.
     */
    public int resample(ByteBuffer in, int inOff, int inLen, ByteBuffer out, int outOff, int outLen) {
        if (!resamplerReady) {
            return 0;
        }
        ByteBuffer src = whole(in);
        ByteBuffer dst = whole(out);
        int inFrames = inLen / (2 * srcChannels);
        int outFrames = outLen / (2 * dstChannels);
        // Input frames advanced per output frame: 44100 to 22050 Hz gives 2.0, and 22050 to 44100
        // gives 0.5.
        double step = (double) srcRate / dstRate;
        float[] frame = new float[srcChannels];
        int written = 0;
        double t = phase;
        while (written < outFrames && t < inFrames) {
            int i0 = (int) Math.floor(t);
            double f = t - i0;
            for (int c = 0; c < srcChannels; c++) {
                // For t between -1 and 0 the left sample is the held last frame, so interpolation
                // bridges two buffers.
                float a = i0 < 0 ? lastFrame[c] : src.getShort(inOff + (i0 * srcChannels + c) * 2);
                // Past the last frame the sample is held, so the final positions of a buffer still
                // produce output.
                float b = i0 + 1 >= inFrames ? a : src.getShort(inOff + ((i0 + 1) * srcChannels + c) * 2);
                // Linear interpolation: t = 2.25 between samples 100 and 200 gives 125.
                frame[c] = (float) (a + (b - a) * f);
            }
            int base = outOff + written * dstChannels * 2;
            for (int c = 0; c < dstChannels; c++) {
                float v;
                // Mono output averages every source channel: (1000 + 3000) / 2 = 2000.
                if (dstChannels == 1) {
                    v = 0;
                    for (float s : frame) {
                        v += s;
                    }
                    v /= srcChannels;
                } else {
                    // Output channels beyond the source's repeat the last source channel, so mono
                    // to stereo copies it to both.
                    v = frame[Math.min(c, srcChannels - 1)];
                }
                dst.putShort(base + c * 2, clip(v));
            }
            written++;
            t += step;
        }
        if (inFrames > 0) {
            for (int c = 0; c < srcChannels; c++) {
                lastFrame[c] = src.getShort(inOff + ((inFrames - 1) * srcChannels + c) * 2);
            }
            // Example: 5 input frames at step 2 write t = 0, 2, 4 and end at t = 6, so the next
            // call starts at frame 1 of its buffer. When out fills first, t is still inside this
            // buffer, and the clamp to -1 starts the next call from the saved last frame.
            phase = Math.max(t - inFrames, -1);
        }
        return written * dstChannels * 2;
    }

    /**
     * out = a * aVolume + b * bVolume, clipped to the sample range, over len bytes of 16-bit PCM.
     * Buffers may be the same; positions are not moved.
     */
    public void mix(ByteBuffer a, int aOff, float aVolume, ByteBuffer b, int bOff, float bVolume,
                    ByteBuffer out, int outOff, int sampleBits, int len) {
        if (!mixerReady || sampleBits != 16) {
            return;
        }
        ByteBuffer sa = whole(a);
        ByteBuffer sb = whole(b);
        ByteBuffer so = whole(out);
        for (int i = 0; i + 1 < len; i += 2) {
            // 20000 at volume 1 plus 20000 at volume 1 is 40000, which is clipped to 32767.
            so.putShort(outOff + i, clip(sa.getShort(aOff + i) * aVolume + sb.getShort(bOff + i) * bVolume));
        }
    }

    public void releaseResampler() {
        resamplerReady = false;
        lastFrame = null;
    }

    public void releaseMixer() {
        mixerReady = false;
    }

    /** Offsets count from the buffer's start, over its whole capacity, whatever its limit. */
    private static ByteBuffer whole(ByteBuffer buffer) {
        // A duplicate, so the caller's position and limit stay as they were; clear then opens the
        // full capacity.
        ByteBuffer view = buffer.duplicate();
        view.clear();
        return view.order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short clip(float v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /**
     * Writes in to out with its moov box ahead of the first mdat: the boxes before mdat, then moov
     * with every stco/co64 chunk offset moved by the moov size, then the remaining boxes. A file
     * whose moov already comes first is copied. Returns 0 on success, negative on failure.
     */
    public static int fastStart(String in, String out) {
        // Return codes: -1 read or write failure, -2 bad box size, -3 missing moov or mdat, -4
        // chunk offsets that cannot be shifted.
        try (RandomAccessFile file = new RandomAccessFile(in, "r")) {
            long length = file.length();
            long moovPos = -1, moovSize = 0, mdatPos = -1;
            for (long pos = 0; pos + 8 <= length; ) {
                file.seek(pos);
                // A box header is a 32-bit unsigned size and a type; size 1 puts a 64-bit size
                // after it, and size 0 runs to the end of the file.
                long size = file.readInt() & 0xffffffffL;
                int type = file.readInt();
                if (size == 1) {
                    size = file.readLong();
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < 8) {
                    // A size below 8 cannot cover its own header and would stop the walk from
                    // advancing.
                    return -2;
                }
                if (type == fourcc("moov")) {
                    moovPos = pos;
                    moovSize = size;
                } else if (type == fourcc("mdat") && mdatPos < 0) {
                    mdatPos = pos;
                }
                pos += size;
            }
            if (moovPos < 0 || mdatPos < 0) {
                ULog.e(TAG, "fast start: no moov or mdat in " + in);
                return -3;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                if (moovPos < mdatPos) {
                    // moov already precedes the media, so the file is copied unchanged.
                    copy(file, 0, length, os);
                    return 0;
                }
                byte[] moov = new byte[(int) moovSize];
                file.seek(moovPos);
                file.readFully(moov);
                // Children start after the 8-byte moov header; everything from mdat onward moves
                // forward by moovSize, so with mdat at 32 and a 2000-byte moov, offset 40 becomes
                // 2040.
                if (!shiftOffsets(ByteBuffer.wrap(moov), 8, moov.length, moovSize)) {
                    return -4;
                }
                copy(file, 0, mdatPos, os);
                os.write(moov);
                copy(file, mdatPos, moovPos - mdatPos, os);
                copy(file, moovPos + moovSize, length - moovPos - moovSize, os);
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            ULog.e(TAG, "fast start failed: " + e);
            return -1;
        }
    }

    /**
     * Walks the boxes in [from, to) of a big-endian buffer, going down only through trak, mdia,
     * minf and stbl to reach the chunk offset tables.
     */
    private static boolean shiftOffsets(ByteBuffer box, int from, int to, long shift) {
        for (int pos = from; pos + 8 <= to; ) {
            int size = box.getInt(pos);
            int type = box.getInt(pos + 4);
            if (size < 8 || pos + size > to) {
                return false;
            }
            if (type == fourcc("trak") || type == fourcc("mdia") || type == fourcc("minf")
                    || type == fourcc("stbl")) {
                if (!shiftOffsets(box, pos + 8, pos + size, shift)) {
                    return false;
                }
            } else if (type == fourcc("stco") || type == fourcc("co64")) {
                boolean wide = type == fourcc("co64");
                // stco and co64 have 4 version and flag bytes after the header, then the entry
                // count, then the entries.
                int count = box.getInt(pos + 12);
                for (int i = 0, at = pos + 16; i < count; i++, at += wide ? 8 : 4) {
                    if (wide) {
                        box.putLong(at, box.getLong(at) + shift);
                    } else {
                        long v = (box.getInt(at) & 0xffffffffL) + shift;
                        // A 32-bit offset pushed past 4 GiB cannot be stored, so the rewrite
                        // fails.
                        if (v > 0xffffffffL) {
                            return false;
                        }
                        box.putInt(at, (int) v);
                    }
                }
            }
            pos += size;
        }
        return true;
    }

    private static void copy(RandomAccessFile file, long from, long count, OutputStream os) throws IOException {
        byte[] buf = new byte[64 * 1024];
        file.seek(from);
        while (count > 0) {
            // Reads at most 64 KB per step; reaching the file's end early throws instead of
            // writing a short output.
            int n = file.read(buf, 0, (int) Math.min(buf.length, count));
            if (n < 0) {
                throw new IOException("unexpected end of file");
            }
            os.write(buf, 0, n);
            count -= n;
        }
    }

    private static int fourcc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }
}
