/*
 * Draws the input texture together with extra image textures loaded from resource ids or file
 * paths, giving each image its own texture unit and sampler uniform. Images are decoded on the
 * first frame that needs them, optionally through a shared bitmap cache. They are turned into GL
 * textures once and reused until new sources are set or the filter is destroyed. onInit and
 * onPreDraw both loop over textureCount - 1 entries of the arrays sized by the setters.
 */
package video.movieous.engine.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import video.movieous.media.UFilePath;
import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.util.BitmapDecoder;

public class MultiTextureFilter extends OffscreenRenderPipeline {
    /**
     * Uniform handles for inputImageTexture2, inputImageTexture3 and so on, one per extra image.
     */
    protected int[] textureLocations;
    /**
     * Zero marks an image not yet uploaded; onTextureReady fills such slots and releaseTextures
     * sets them back to zero.
     */
    protected int[] imageTextureIds;
    /**
     * One means only the input texture is drawn.
     */
    protected int textureCount = 1;
    protected Bitmap[] bitmaps;
    protected Context context;
    protected int[] resourceIds;
    protected String[] filePaths;

    public MultiTextureFilter(Context context, int[] resourceIds) {
        setResourceIds(context, resourceIds);
    }

    /**
     * textureCount includes the input texture, so 3 ids give 4. Null sets the count to 1 and
     * leaves the existing arrays in place. New images free the old ones' textures, so after the
     * first draw this needs the GL context, and the program is rebuilt for the new count.
     */
    public void setResourceIds(Context context, int[] resourceIds) {
        this.context = context;
        if (resourceIds != null) {
            releaseTextures();
            invalidate();
            textureCount = resourceIds.length + 1;
            textureLocations = new int[resourceIds.length];
            imageTextureIds = new int[resourceIds.length];
            bitmaps = new Bitmap[resourceIds.length];
            this.resourceIds = resourceIds;
        } else {
            textureCount = 1;
        }
    }

    public MultiTextureFilter(Context context, String[] filePaths) {
        setFilePaths(context, filePaths);
    }

    public void setFilePaths(Context context, String[] filePaths) {
        this.context = context;
        if (filePaths != null) {
            releaseTextures();
            invalidate();
            textureCount = filePaths.length + 1;
            textureLocations = new int[filePaths.length];
            imageTextureIds = new int[filePaths.length];
            bitmaps = new Bitmap[filePaths.length];
            // Resource ids take precedence, so earlier ones are dropped for these paths.
            this.resourceIds = null;
            this.filePaths = filePaths;
        } else {
            textureCount = 1;
        }
    }

    /**
     * Deletes each uploaded texture one at a time and zeroes its slot; slots already at zero are
     * skipped, so a second call deletes nothing.
     */
    private void releaseTextures() {
        if (imageTextureIds != null) {
            for (int i = 0; i < imageTextureIds.length; i++) {
                if (imageTextureIds[i] != 0) {
                    GLES20.glDeleteTextures(1, new int[]{imageTextureIds[i]}, 0);
                    imageTextureIds[i] = 0;
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        releaseTextures();
    }

    @Override
    public void onTextureReady(int textureId, BaseRender renderer) {
        inputTexture = textureId;
        if (textureCount > 1) {
            for (int i = 0; i < imageTextureIds.length; i++) {
                if (imageTextureIds[i] == 0) {
                    // Resource ids are wrapped into the resource-path form, so both kinds of
                    // source go through the same decoder and the same cache keys.
                    String imagePath = "";
                    if (resourceIds != null) {
                        int id = resourceIds[i];
                        imagePath = UFilePath.RESOURCE.wrap(id + "");
                    } else if (filePaths != null) {
                        imagePath = filePaths[i];
                    }
                    // A bitmap kept from an earlier frame is reused unless it has been recycled;
                    // only a missing or recycled one is looked up or decoded again.
                    if (bitmaps[i] == null || bitmaps[i].isRecycled()) {
                        // A bitmap held by the cache is reused when it is not recycled. Newly
                        // decoded bitmaps are shared back only for non-empty paths.
                        if (bitmapCache != null) {
                            Bitmap bitmap = bitmapCache.get(imagePath);
                            if (bitmap == null || bitmap.isRecycled()) {
                                bitmaps[i] = BitmapDecoder.decodeBitmap(context, imagePath);
                                if (!TextUtils.isEmpty(imagePath) && bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                                    bitmapCache.put(imagePath, bitmaps[i]);
                                }
                            } else {
                                bitmaps[i] = bitmap;
                            }
                        } else {
                            bitmaps[i] = BitmapDecoder.decodeBitmap(context, imagePath);
                        }
                    }
                    if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                        // If decoding failed the slot stays zero, so onPreDraw skips that image
                        // and the next frame tries to load it again.
                        imageTextureIds[i] = BitmapDecoder.createTexture(bitmaps[i]);
                    }
                }
            }
        }
        // The output size follows the upstream renderer's size unchanged.
        setWidth(renderer.getWidth());
        setHeight(renderer.getHeight());
        render();
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Example: three extra images give textureCount 4, and the lookups are inputImageTexture2,
        // 3 and 4.
        for (int i = 0; i < textureCount - 1; i++) {
            textureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (2 + i));
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        for (int i = 0; i < textureCount - 1; i++) {
            if (imageTextureIds[i] != 0) {
                // Extra images start at unit 1: image i is bound to unit 1 + i, and its sampler
                // uniform is set to that same unit number.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTextureIds[i]);
                GLES20.glUniform1i(textureLocations[i], 1 + i);
            }
        }
    }
}
