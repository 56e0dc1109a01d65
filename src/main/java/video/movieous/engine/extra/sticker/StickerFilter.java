package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.processor.BitmapCache;
import video.movieous.engine.extra.sticker.model.StickerAnchors;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.extra.sticker.model.StickerData;

/**
 * Draws the elements of a sticker group blended over the input.
 */
public class StickerFilter extends OffscreenRenderPipeline {

    protected Context context;
    protected List<StickerElement> elements = new ArrayList<StickerElement>();
    protected StickerAnchors position;
    protected StickerData stickerGroup;

    public StickerFilter(Context context) {
        this.context = context;
    }

    /**
     * update sticker group definition settings
     */
    public void setStickerGroup(StickerData stickerGroup) {
        // Rebuilds the elements, one per component, after freeing the old ones' textures, so it
        // needs the OpenGL context. Types not matched below are skipped.
        this.stickerGroup = stickerGroup;
        for (StickerElement element : elements) {
            element.releaseTexture();
        }
        elements.clear();
        for (StickerComponent component : stickerGroup.components) {
            StickerElement element = null;
            switch (component.type) {
                case IMAGE:
                    element = new ImageStickerElement(context, component);
                    break;
                case TEXT:
                    element = new TextStickerElement(context, component);
                    break;
                case FILE:
                    element = new AnimatedStickerElement(context, component);
                    break;
                default:
                    break;
            }

            if (element != null) {
                // setBitmapCache passes the cache on to existing elements, so the call order of the
                // two setters does not matter.
                element.setBitmapCache(bitmapCache);
                elements.add(element);
            }
        }
    }

    /**
     * update sticker position setting
     */
    public void setPosition(StickerAnchors position) {
        this.position = position;
    }

    /**
     * Releases the element textures, so it needs the OpenGL context.
     */
    @Override
    public void destroy() {
        super.destroy();
        for (StickerElement element : elements) {
            element.releaseTexture();
        }
    }

    @Override
    public void setBitmapCache(BitmapCache bitmapCache) {
        super.setBitmapCache(bitmapCache);
        for (StickerElement element : elements) {
            element.setBitmapCache(bitmapCache);
        }
    }

    @Override
    protected void onSizeChanged() {
        super.onSizeChanged();
        // Position may be null until setPosition is called. This keeps its size equal to the
        // filter's output size.
        if (position != null) {
            position.width = width;
            position.height = height;
        }
    }

    @Override
    protected void renderContent() {
        super.renderContent();
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blends the stickers over the input, which expects sticker colors already multiplied by
        // their alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The input pass leaves the attribute arrays disabled; the elements draw through them.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        for (StickerElement element : elements) {
            // Assigned every frame, so a new setPosition takes effect on the next frame.
            // updateVertices needs this to be non-null.
            element.setPosition(position);
            element.updateVertices(getWidth(), getHeight());
            element.draw(textureUniformLocation, positionLocation, textureCoordinateLocation, texCoordBuffers[2]);
        }
        // Blending is turned off again so later passes draw opaque.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

}
