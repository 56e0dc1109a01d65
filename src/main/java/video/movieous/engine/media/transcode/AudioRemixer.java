package video.movieous.engine.media.transcode;

import java.nio.ShortBuffer;

/**
 * Remixes and remaps audio channels.
 */
public interface AudioRemixer {

    /**
     * Duplicates the mono input channel into two output channels.
     */
    AudioRemixer DUPLICATE_MONO = (inBuff, outBuff) -> {
        // Each input sample yields two output samples. For example, 10 samples in and room for 12
        // out consume 6 and write 12. Unconsumed input stays in inBuff.
        final int inCount = Math.min(inBuff.remaining(), outBuff.remaining() / 2);
        for (int i = 0; i < inCount; i++) {
            final short s = inBuff.get();
            outBuff.put(s);
            outBuff.put(s);
        }
    };

    /**
     * Mixes two input channels down to a mono output channel.
     */
    AudioRemixer SUM_MIXER = new AudioRemixer() {
        @Override
        public void remix(ShortBuffer inBuff, ShortBuffer outBuff) {
            // Input is interleaved pairs, and each pair gives one output sample. Adding 0x8000
            // maps signed shorts to unsigned.
            final int inCount = Math.min(inBuff.remaining() / 2, outBuff.remaining());
            for (int i = 0; i < inCount; i++) {
                int result;
                int first = inBuff.get() + 0x8000; // range [0, 0xffff]
                int second = inBuff.get() + 0x8000; // range [0, 0xffff]
                if (first < 0x8000 || second < 0x8000) {
                    // result has range [0, 0xfffc]
                    result = (first * second) / 0x8000;
                } else {
                    // result has range [0x8001, 0x10001]
                    result = 2 * (first + second) - (int) (((long) first * second) / 0x8000) - 0xffff;
                }
                // convert to output range [-0x8000 - 0x7fff]
                if (result >= 0x10000) { // rare, but would result in overflow
                    // Both inputs at full scale 0xffff give 2 * 0x1fffe - 0x1fffc - 0xffff =
                    // 0x10001. This is clamped to 0xffff, which writes 0x7fff.
                    result = 0xffff;
                }
                outBuff.put((short) (result - 0x8000));
            }
        }
    };

    /**
     * Performs no mixing, just copying input to output buffer.
     */
    AudioRemixer COPY_MIXER = (inBuff, outBuff) -> outBuff.put(inBuff);

    /**
     * Remixes samples from input buffer to the output buffer.
     * Implementations of this interface should move the positions of both buffers accordingly to the
     * number of samples processed.
     *
     * @param inBuff  Input buffer containing samples.
     * @param outBuff Output buffer.
     */
    void remix(ShortBuffer inBuff, ShortBuffer outBuff);
}
