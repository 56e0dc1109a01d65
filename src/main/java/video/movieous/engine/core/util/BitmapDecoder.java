/*
 * Static helpers that turn image sources, views and text into Bitmaps, and bitmaps into GL
 * textures. decode picks resources, assets or plain files by the path's prefix, and the sized
 * decodeBitmap runs it twice: bounds only, then with a power-of-two sample size, finishing with
 * scaleBitmap. Decode failures are logged and returned as null rather than thrown. createTexture
 * is the only helper here that needs a current GL context.
 */
package video.movieous.engine.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextPaint;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import video.movieous.media.UFilePath;
import video.movieous.media.ULog;

/**
 * Decodes images from file paths, assets (asset://name) and resources (resource://id), draws
 * views and text into bitmaps, and uploads bitmaps as GL textures.
 */
public final class BitmapDecoder {
    private static final String TAG = "BitmapDecoder";

    private BitmapDecoder() {
    }

    /**
     * Null when the path is empty or cannot be decoded.
     */
    public static Bitmap decodeBitmap(Context context, String path) {
        return decode(context, path, null);
    }

    /**
     * Decodes subsampled to no less than width x height, then scales to exactly that size.
     */
    public static Bitmap decodeBitmap(Context context, String path, int width, int height) {
        // A non-positive size means no target, so the image is decoded at full size.
        if (width <= 0 || height <= 0) {
            return decodeBitmap(context, path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is
        // returned.
        decode(context, path, options);
        int sampleSize = 1;
        // Doubles while the next halving still covers the target: a 4000x3000 image for 900x700
        // tries 2 (2000x1500 fits), 4 (1000x750 fits), then 8 (500 is under 900) stops, leaving
        // sampleSize 4.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(context, path, options);
        // Scaling to exactly width x height does not keep the aspect ratio.
        return bitmap == null ? null : scaleBitmap(bitmap, width, height);
    }

    private static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            // Resource paths carry a numeric id; a non-number throws NumberFormatException, which
            // the RuntimeException catch below turns into null.
            if (UFilePath.RESOURCE.belongsTo(path)) {
                int id = Integer.parseInt(UFilePath.RESOURCE.realPath(path));
                return BitmapFactory.decodeResource(context.getResources(), id, options);
            }
            if (UFilePath.ASSET.belongsTo(path)) {
                // try-with-resources closes the asset stream whether decoding succeeds or not.
                try (InputStream in = context.getAssets().open(UFilePath.ASSET.realPath(path))) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }
            // Anything without the resource or asset prefix is treated as a file path.
            return BitmapFactory.decodeFile(UFilePath.FILE.realPath(path), options);
        } catch (IOException | RuntimeException e) {
            ULog.e(TAG, "decode failed: " + path + ", " + e);
            return null;
        }
    }

    /**
     * The view as drawn on screen, scaled into a width x height bitmap.
     */
    public static Bitmap fromView(View view, int width, int height) {
        // Sizes below 1 become 1, since createBitmap rejects empty bitmaps; the scale below still
        // uses the given size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A view not yet laid out has zero size and is drawn unscaled, which avoids an infinite
        // scale factor.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            canvas.scale(1f * width / view.getWidth(), 1f * height / view.getHeight());
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Uploads the bitmap into a new linear, edge-clamped 2D texture; needs a current GL context.
     */
    public static int createTexture(Bitmap bitmap) {
        int texture = GlUtils.genTexture();
        // Uploads into the texture genTexture left bound; unbinding afterwards keeps later calls
        // from changing it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    public static Bitmap createTextBitmap(String text, int textSize, int color) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        return createStyledTextBitmap(text, paint);
    }

    /**
     * The text on a transparent bitmap just large enough for it, one row per line.
     */
    public static Bitmap createStyledTextBitmap(String text, TextPaint paint) {
        // Limit -1 keeps trailing empty lines, so "a\n" gives two rows.
        String[] lines = text.split("\n", -1);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is a full line, and the baseline i * lineHeight
        // - ascent puts the top of row i at i * lineHeight; e.g. ascent -30 and descent 8 give
        // rows 38 high and a second-row baseline of 68.
        float lineHeight = metrics.descent - metrics.ascent;
        // Starting at 1 keeps the bitmap at least one pixel wide for empty text.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), Math.max(1, (int) Math.ceil(lineHeight * lines.length)),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 0, i * lineHeight - metrics.ascent, paint);
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Returns the same object when the size already matches, so callers cannot count on
        // getting a new bitmap.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
