/*
 * Turns pixels read from the offscreen render target into a Bitmap that is handed to a callback.
 * PixelReader asks createBuffer for an int array of width × height entries, fills it with
 * glReadPixels, then calls consumeBuffer, which copies the pixels into a new ARGB_8888 bitmap. The
 * callback gets null when the size is not positive or memory runs out.
 */
package video.movieous.engine.core.reader;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import video.movieous.engine.UBitmapOutputCallback;

public class BitmapReader extends PixelReader<IntBuffer> {

    private UBitmapOutputCallback callback;
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;

    @Override
    protected void initTexCoords() {
        // Builds four direct, native-order sets, index 0 to 3, where each set is the one before it
        // turned a quarter turn about the texture centre, mapping (u, v) to (1 − v, u); for
        // example, (0, 1) in set 0 becomes (0, 0) in set 1.
        texCoordBuffers = new FloatBuffer[4];
        float[] texCoords = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
        };

        texCoordBuffers[0] = ByteBuffer.allocateDirect(texCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Moves the position back to 0 so GL reads from the first float.
        texCoordBuffers[0].put(texCoords).position(0);

        float[] texCoords90 = {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.0f,
                1.0f, 1.0f,
        };

        texCoordBuffers[1] = ByteBuffer.allocateDirect(texCoords90.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffers[1].put(texCoords90).position(0);

        float[] texCoords180 = {
                1.0f, 0.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                0.0f, 1.0f,
        };

        texCoordBuffers[2] = ByteBuffer.allocateDirect(texCoords180.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffers[2].put(texCoords180).position(0);

        float[] texCoords270 = {
                1.0f, 1.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                0.0f, 0.0f,
        };

        texCoordBuffers[3] = ByteBuffer.allocateDirect(texCoords270.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffers[3].put(texCoords270).position(0);
    }

    @Override
    public IntBuffer createBuffer(int width, int height) {
        return createIntBuffer(width, height);
    }

    public IntBuffer createIntBuffer(int width, int height) {
        // Holds one int per pixel for the four RGBA bytes glReadPixels writes. The array backing
        // is what consumeBuffer gets back through array().
        int[] intArray = new int[width * height];
        IntBuffer intBuffer = IntBuffer.wrap(intArray);
        intBuffer.position(0);
        return intBuffer;
    }

    @Override
    public void consumeBuffer(IntBuffer intBuffer) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            if (callback != null) {
                callback.bitmapOutput(null);
            }
            return;
        }

        try {
            int[] pixels = intBuffer.array();
            final Bitmap bitmap = Bitmap.createBitmap(width, height, this.config);
            // A fresh wrapper starts at position 0, whatever position the read left on intBuffer.
            // The bytes are copied as they are, with no channel conversion.
            bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
            if (callback != null) {
                callback.bitmapOutput(bitmap);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (callback != null) {
                callback.bitmapOutput(null);
            }
        }
    }

    public void setCallback(UBitmapOutputCallback callback) {
        this.callback = callback;
    }
}
