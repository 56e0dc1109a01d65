/*
 * Encodes Android bitmaps into an animated GIF on a caller's stream, in the order start, addFrame
 * for each frame, then finish. The first addFrame writes the header sized from that frame, so
 * setLoop must come before it, and every frame is placed at the origin at its own size. For each
 * frame, quantize builds a palette and a colour-to-index map, and addFrame writes the control
 * block, descriptor and table. addFrame then maps the pixels to indices for writeLzw, which packs
 * the codes through emit and put.
 */
package video.movieous.shortvideo.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import video.movieous.media.ULog;

/**
 * Writes a GIF89a stream: each frame gets its own colour table (median cut down to at most 256
 * colours, exact when the frame has no more), a graphic control block with the frame delay and
 * LZW-compressed pixels. Looping adds the NETSCAPE2.0 extension (repeat forever).
 */
public class GifEncoder {
    private static final String TAG = "GifEncoder";
    /**
     * Keeps bits 0 to 54 of an entry, which hold the count and the colour. This drops the
     * temporary sort key that quantize stores from bit 55 up.
     */
    private static final long ENTRY_MASK = (1L << 55) - 1;

    private OutputStream out;
    /**
     * The frame delay in hundredths of a second, as written into each graphic control block.
     */
    private int delayCs;
    private boolean loop;
    private boolean headerWritten;

    // LZW bit packing state
    private final byte[] block = new byte[256];
    /**
     * blockLen counts the bytes waiting in block, bitBuf holds bits not yet written and bitCount
     * says how many; writeLzw resets all three for each frame.
     */
    private int blockLen;
    private int bitBuf;
    private int bitCount;

    public void setFrameDelay(int ms) {
        // Rounds to the nearest hundredth: 66 ms gives 7 and 4 ms gives 0.
        delayCs = Math.round(ms / 10f);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Resets headerWritten so a new stream gets its own header. A null stream returns false, and
     * addFrame and finish then refuse.
     */
    public boolean start(OutputStream os) {
        out = os;
        headerWritten = false;
        return os != null;
    }

    public boolean addFrame(Bitmap bitmap) {
        if (out == null || bitmap == null) {
            return false;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are read as ARGB ints row by row. Alpha is masked away later, so every frame is
        // written opaque.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            if (!headerWritten) {
                // The logical screen takes the first frame's size; later frames are written with
                // their own width and height all the same.
                writeHeader(w, h);
                headerWritten = true;
            }
            HashMap<Integer, Integer> indexOf = new HashMap<>();
            int[] palette = quantize(pixels, indexOf);
            // bits is the smallest exponent whose power of two holds the palette, at least 1. One
            // or two colours give 1, three or four give 2, and 200 give 8.
            int bits = 1;
            while ((1 << bits) < palette.length) {
                bits++;
            }
            // graphic control extension: no disposal, no transparency, the delay
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delayCs, (byte) (delayCs >> 8), 0, 0});
            // image descriptor with a local colour table of 2^bits entries
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            // The packed byte sets the local-table flag and stores bits - 1; bits 8 gives 0x87 and
            // a 256-entry table.
            out.write(0x80 | (bits - 1));
            // The table always has 2^bits entries, so slots past the palette stay zero (black).
            byte[] table = new byte[3 << bits];
            for (int i = 0; i < palette.length; i++) {
                table[i * 3] = (byte) (palette[i] >> 16);
                table[i * 3 + 1] = (byte) (palette[i] >> 8);
                table[i * 3 + 2] = (byte) palette[i];
            }
            out.write(table);
            byte[] indices = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                // Every pixel colour is a key in indexOf, because quantize mapped each distinct
                // colour to its box. The byte cast holds because indices stay below 256.
                indices[i] = (byte) (int) indexOf.get(pixels[i] & 0xFFFFFF);
            }
            // The minimum code size never goes below 2, as GIF requires, so a two-colour frame
            // still starts LZW at 2.
            writeLzw(indices, Math.max(2, bits));
            return true;
        } catch (IOException e) {
            ULog.e(TAG, "addFrame failed: " + e.getMessage());
            return false;
        }
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            // Writes the trailer byte and flushes but does not close the stream. out is cleared
            // even on failure, so the encoder needs start again before reuse.
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            ULog.e(TAG, "finish failed: " + e.getMessage());
            return false;
        } finally {
            out = null;
        }
    }

    private void writeHeader(int w, int h) throws IOException {
        out.write("GIF89a".getBytes());
        writeShort(w);
        writeShort(h);
        out.write(new byte[]{0, 0, 0}); // no global colour table, background 0, aspect 0
        if (loop) {
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes());
            out.write(new byte[]{3, 1, 0, 0, 0}); // repeat count 0: forever
        }
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /**
     * Median cut over the frame's distinct colours (weighted by their pixel counts). Fills indexOf
     * with each colour's palette index and returns the palette: each box's weighted mean colour.
     */
    private static int[] quantize(int[] pixels, HashMap<Integer, Integer> indexOf) {
        int[] rgb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i] = pixels[i] & 0xFFFFFF;
        }
        // Sorting puts equal colours next to each other, so the run loop below counts each
        // distinct colour once.
        Arrays.sort(rgb);
        // entries: count << 24 | colour
        long[] entries = new long[rgb.length];
        int n = 0;
        for (int i = 0; i < rgb.length; ) {
            int j = i;
            while (j < rgb.length && rgb[j] == rgb[i]) {
                j++;
            }
            // The count sits above bit 24 and the colour below it: 300 pixels of colour 0x102030
            // give 300 << 24 | 0x102030.
            entries[n++] = ((long) (j - i) << 24) | rgb[i];
            i = j;
        }
        List<int[]> boxes = new ArrayList<>(); // {from, to, widest channel range, its shift}
        boxes.add(measure(entries, 0, n));
        // Splits until there are 256 boxes or none can be split, always taking the box with the
        // widest single-channel range.
        while (boxes.size() < 256) {
            int[] box = null;
            for (int[] b : boxes) {
                if (b[2] > 0 && (box == null || b[2] > box[2])) {
                    box = b;
                }
            }
            if (box == null) {
                break; // every box holds one colour
            }
            int shift = box[3];
            for (int i = box[0]; i < box[1]; i++) {
                // Copies the chosen channel into bits 55 to 62, so the sort orders the box by that
                // channel; the mask in the next loop removes it again.
                entries[i] |= ((entries[i] >> shift) & 0xFF) << 55;
            }
            Arrays.sort(entries, box[0], box[1]);
            long total = 0, half = 0;
            for (int i = box[0]; i < box[1]; i++) {
                entries[i] &= ENTRY_MASK;
                total += entries[i] >> 24;
            }
            // Walks the sorted box until the running pixel count reaches half the total and splits
            // after that colour, so both halves stay non-empty. Example: counts 1, 1, 5 (total 7)
            // reach half 1, then 2, and the loop ends with split at the third entry.
            int split = box[0] + 1;
            for (int i = box[0]; i < box[1] - 1; i++) {
                half += entries[i] >> 24;
                split = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            boxes.add(measure(entries, split, box[1]));
            // The upper half is appended and the lower half takes the parent's slot, so box
            // indices stay dense.
            boxes.set(boxes.indexOf(box), measure(entries, box[0], split));
        }
        int[] palette = new int[boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            long r = 0, g = 0, bl = 0, count = 0;
            for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
                long c = entries[i] >> 24;
                int color = (int) entries[i] & 0xFFFFFF;
                r += c * (color >> 16);
                g += c * ((color >> 8) & 0xFF);
                bl += c * (color & 0xFF);
                count += c;
                indexOf.put(color, b);
            }
            // Weighted mean per channel, by integer division: colour 0x000000 once and 0x0000FF
            // three times give blue 765 / 4 = 191.
            palette[b] = (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (bl / count);
        }
        return palette;
    }

    /**
     * Finds the widest of the blue (shift 0), green (8) and red (16) ranges. A tie keeps the lower
     * shift, and a single colour gives range 0, which quantize never splits.
     */
    private static int[] measure(long[] entries, int from, int to) {
        int[] box = {from, to, 0, 0};
        for (int shift = 0; shift <= 16; shift += 8) {
            int min = 255, max = 0;
            for (int i = from; i < to; i++) {
                int c = (int) (entries[i] >> shift) & 0xFF;
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
            if (max - min > box[2]) {
                box[2] = max - min;
                box[3] = shift;
            }
        }
        return box;
    }

    /**
     * Variable-length LZW as GIF wants it: codes of minSize + 1 up to 12 bits, a clear code first
     * and whenever the 4096-entry table is full, packed LSB first into sub-blocks of 255 bytes.
     */
    private void writeLzw(byte[] indices, int minSize) throws IOException {
        out.write(minSize);
        // clear is 2^minSize and clear + 1 is the end code, so new strings start at clear + 2.
        // With minSize 8, these are 256, 257 and 258, and codes start 9 bits wide.
        int clear = 1 << minSize, next = clear + 2, size = minSize + 1;
        // An open-addressed table of 8192 slots from (prefix code, next index) pairs to codes.
        // Fewer than 4096 entries are ever added, so it is never more than half full.
        int[] keys = new int[8192], codes = new int[8192];
        Arrays.fill(keys, -1);
        blockLen = bitBuf = bitCount = 0;
        emit(clear, size);
        int cur = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            // key packs the current code (up to 12 bits) above the next index byte. Hashing keeps
            // the top 13 bits of the 32-bit product, which gives a slot from 0 to 8191.
            int b = indices[i] & 0xFF, key = cur << 8 | b;
            int slot = (key * 0x9E3779B1) >>> 19;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) & 8191;
            }
            // A known string is extended; otherwise the longest match is emitted and the new
            // string gets the next code.
            if (keys[slot] == key) {
                cur = codes[slot];
                continue;
            }
            emit(cur, size);
            if (next < 4096) {
                keys[slot] = key;
                codes[slot] = next++;
                // Codes widen once next passes 1 << size. With minSize 8, assigning code 512
                // raises size from 9 to 10, and the width never exceeds 12.
                if (next > (1 << size) && size < 12) {
                    size++;
                }
            } else {
                // With all 4096 codes used, a clear code goes out at the current width and the
                // table and width restart; b still begins the next string.
                emit(clear, size);
                Arrays.fill(keys, -1);
                next = clear + 2;
                size = minSize + 1;
            }
            cur = b;
        }
        // Flushes the last pending string, then the end code, then any leftover bits as a final
        // byte padded with zeros.
        emit(cur, size);
        emit(clear + 1, size);
        if (bitCount > 0) {
            put((byte) bitBuf);
        }
        if (blockLen > 0) {
            out.write(blockLen);
            out.write(block, 0, blockLen);
        }
        out.write(0); // block terminator
    }

    private void emit(int code, int size) throws IOException {
        // Appends the code above the bits already buffered, LSB first. At most 7 + 12 bits are
        // pending, so the int never overflows.
        bitBuf |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            put((byte) bitBuf);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
    }

    private void put(byte b) throws IOException {
        block[blockLen++] = b;
        // Each full 255-byte sub-block is written at once with its length byte; writeLzw writes
        // the final partial one.
        if (blockLen == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockLen = 0;
        }
    }
}
