/*
 * Pre-scales a source bitmap once with a matrix in the constructor, then passes it to a
 * DefaultScaleFilter each time applyScale runs, keeping the latest output in result. If the
 * pre-scale runs out of memory, the original bitmap is used unscaled.
 */
package video.movieous.engine.image.util.scale;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapScaler {
    final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    final static ExecutorService EXECUTOR = Executors.newFixedThreadPool(CPU_COUNT);
    private final Bitmap source;
    private final ScaleFilter scaler;
    private Bitmap result;

    public BitmapScaler(Bitmap src, float scale) {
        Bitmap bitmap = null;
        try {
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                    m, true);
        } catch (OutOfMemoryError e) {
            // 内存不足时直接使用原图
            bitmap = src;
        }
        source = bitmap;
        scaler = new DefaultScaleFilter();
    }

    /**
     * @return 处理后的图片
     */
    public Bitmap applyScale(int scale) {
        // The int scale widens to the float parameter of ScaleFilter.scale, and each call replaces
        // the stored result.
        result = scaler.scale(source, scale);
        return result;
    }
}
