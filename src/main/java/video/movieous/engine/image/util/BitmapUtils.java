/*
 * Computes rectangles for fitting an image into a target area with a different aspect ratio.
 * calculateFitRect gives the centered crop of the source in image pixels, and calculateFitRectF
 * gives the centered letterboxed destination in target units. Both reuse the rectangle passed in,
 * or allocate one when it is null, and both treat ratios within 0.01 as equal. createBitmapSafe
 * turns an out-of-memory failure into a null result.
 */
package video.movieous.engine.image.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap 处理工具
 */
public class BitmapUtils {
    /**
     * 针对图片显示区域计算要显示的区域
     *
     * @param contentRect  之前的区域, 若新计算,则传null
     * @param imageWidth   图像宽度
     * @param imageHeight  图像高度
     * @param resultWidth  目标显示区域宽度
     * @param resultHeight 目标显示的高度
     * @return 计算后的区域
     */
    public static Rect calculateFitRect(Rect contentRect, int imageWidth, int imageHeight,
                                        float resultWidth, float resultHeight) {
        if (contentRect == null) {
            contentRect = new Rect();
        }
        float targetRatio = resultWidth / resultHeight;
        float imageRatio = imageWidth / (float) imageHeight;
        //有点相等了,没必要再算了
        if (Math.abs(targetRatio - imageRatio) < 0.01) {
            // When the ratios are near-equal, the whole image is kept as the source rectangle.
            contentRect.left = 0;
            contentRect.top = 0;
            contentRect.right = imageWidth;
            contentRect.bottom = imageHeight;
        } else if (imageRatio > targetRatio) {
            // 缩放到目标图片高度一样高后，宽度过了
            float scale = resultHeight / imageHeight;
            // 原图片缩放到高度一样后的宽度
            float newWidth = scale * imageWidth;
            // 超出多少
            float px = (newWidth - resultWidth) / scale;
            // Example: a 400x200 image into a 100x100 target gives scale 0.5 and newWidth 200.
            // That makes px 200 image pixels, so the crop is left 100 and right 300, a centered
            // 200x200 square.
            contentRect.left = (int) (px / 2f);
            contentRect.top = 0;
            contentRect.right = imageWidth - ((int) (px / 2f));
            contentRect.bottom = imageHeight;
        } else {
            // 缩放到目标图片宽度一样高后，高度过了
            float scale = resultWidth / imageWidth;
            // 原图片缩放到宽度一样后的高度
            float newHeight = scale * imageHeight;
            // 超出多少
            float px = (newHeight - resultHeight) / scale;
            contentRect.left = 0;
            // Half the vertical overflow, already converted back to image pixels, is trimmed from
            // the top and the bottom alike.
            contentRect.top = (int) (px / 2f);
            contentRect.right = imageWidth;
            contentRect.bottom = imageHeight - ((int) (px / 2f));
        }
        return contentRect;
    }

    /**
     * 针对图片显示区域计算要显示的区域
     *
     * @param result       之前的区域, 若新计算,则传null
     * @param imageWidth   图像宽度
     * @param imageHeight  图像高度
     * @param resultWidth  目标显示区域宽度
     * @param resultHeight 目标显示的高度
     * @return 计算后的区域
     */
    public static RectF calculateFitRectF(RectF result, int imageWidth, int imageHeight,
                                          float resultWidth, float resultHeight) {
        if (result == null) {
            result = new RectF();
        }
        float targetRatio = resultWidth / resultHeight;
        float imageRatio = imageWidth / (float) imageHeight;
        //有点相等了,没必要再算了
        if (Math.abs(targetRatio - imageRatio) < 0.01) {
            result.left = 0;
            result.top = 0;
            // Near-equal ratios fill the whole target area, and the values are in target units
            // rather than image pixels.
            result.right = resultWidth;
            result.bottom = resultHeight;
        } else if (imageRatio > targetRatio) {
            // 缩放到目标宽度一样后，高度不足，上下居中
            int newHeight = (int) (resultWidth / imageRatio);
            result.left = 0;
            result.right = resultWidth;
            // Example: a 400x200 image in a 100x100 target gives newHeight 50, so top is 25 and
            // bottom is 75. newHeight / 2 is integer division, so an odd height drops its half
            // pixel on each side.
            result.top = resultHeight / 2 - newHeight / 2;
            result.bottom = resultHeight / 2 + newHeight / 2;
        } else {
            // 缩放到目标高度一样后，宽度不足，左右居中
            int newWidth = (int) (resultHeight * imageRatio);
            result.left = resultWidth / 2 - newWidth / 2;
            result.right = resultWidth / 2 + newWidth / 2;
            result.top = 0;
            result.bottom = resultHeight;
        }
        return result;
    }

    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        // Returns null instead of propagating OutOfMemoryError, so callers must check the result.
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
