/*
 * Supplies an engine input that shows a single bitmap. The builder only hands the bitmap to a
 * private input render, which sizes itself to the bitmap. When its GL context starts, that render
 * swaps the base texture for one made from the bitmap, and it deletes that texture on destroy.
 */
package video.movieous.engine.image;

import android.graphics.Bitmap;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.engine.core.util.GlUtils;

/**
 * A builder whose input is one still bitmap, drawn upright at the bitmap's size.
 */
public class ImageEngine extends EngineFactory.Builder {
    private final Bitmap bitmap;

    public ImageEngine(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public OffscreenRender createInput(GLEnvironment env) {
        return new BitmapInput(bitmap);
    }

    private static class BitmapInput extends OffscreenRender {
        private final Bitmap bitmap;

        BitmapInput(Bitmap bitmap) {
            this.bitmap = bitmap;
            setRenderSize(bitmap.getWidth(), bitmap.getHeight());
            // the bitmap's first row is uploaded at t = 0: flip it so the top stays on top
            texCoordBuffers[0] = GlUtils.createFloatBuffer(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
        }

        @Override
        protected void initGLContext() {
            super.initGLContext();
            // The texture the base set up is dropped before being replaced, so it is not left
            // behind.
            GlUtils.deleteTexture(inputTexture);
            inputTexture = BitmapDecoder.createTexture(bitmap);
        }

        @Override
        public void destroy() {
            super.destroy();
            GlUtils.deleteTexture(inputTexture);
            // Zeroed so that a later reference does not name a deleted texture.
            inputTexture = 0;
        }
    }
}
