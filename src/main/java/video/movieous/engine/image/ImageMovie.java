/*
 * Turns an image sequence into a time-addressed picture: draw maps a time to the current image
 * and, during a transition, also the next one. It then places each image through animators chosen
 * by the transition type. Slots are built once, on the first draw, from the loaded bitmaps, and
 * their rects are recomputed only when the canvas size changes. Each drawn bitmap has its own
 * layer, and any layer change runs the attached host so the caller can schedule another frame.
 * Draw keeps no time state, so any timeMs may be drawn in any order.
 */
package video.movieous.engine.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.render.RenderCanvas;
import video.movieous.engine.image.source.ImageSequence;
import video.movieous.engine.image.transition.BitmapLayer;
import video.movieous.engine.image.transition.animation.FixedRectAnimator;
import video.movieous.engine.image.transition.animation.OffsetRectAnimator;
import video.movieous.engine.image.transition.animation.RectAnimator;
import video.movieous.engine.image.transition.animation.ScaleRectAnimator;
import video.movieous.engine.image.util.BitmapUtils;
import video.movieous.media.model.UTransitionType;

/**
 * A slideshow of an image sequence: each image has a segment of SEGMENT_MS; in the last
 * TRANSITION_MS of every segment but the last one, the type's transition brings in the next image.
 * Each image is fitted into the canvas (aspect kept, centred) and drawn by a BitmapLayer.
 */
public class ImageMovie {
    public static final int SEGMENT_MS = 3000;
    public static final int TRANSITION_MS = 1000;
    /** SCALE and SCALE_TRANS zoom each image from 1 / ZOOM of its fitted size to the full size. */
    private static final float ZOOM = 1.2f;
    /** THAW grows the next image out of the centre from 1 / GROW of its fitted size. */
    private static final float GROW = 10f;
    /**
     * The number of horizontal bands that WINDOW splits each image into.
     */
    private static final int BLINDS = 6;

    private final ImageSequence sequence;
    private final UTransitionType type;
    private Runnable host;
    private int width, height;
    private Slot[] slots;

    ImageMovie(ImageSequence sequence, UTransitionType type) {
        this.sequence = sequence;
        this.type = type;
    }

    public ImageSequence getSequence() {
        return sequence;
    }

    public UTransitionType getType() {
        return type;
    }

    /**
     * Every image gets a full segment and transitions overlap the end of the outgoing one, so 3
     * images last 9000 ms.
     */
    public int getDuration() {
        return sequence.size() * SEGMENT_MS;
    }

    /**
     * The host is run whenever a layer of the movie changes (a renderer asks for a new frame).
     */
    public void attach(Runnable host) {
        this.host = host;
    }

    /**
     * Draws the frame at timeMs into the whole canvas. The sequence must have been loaded.
     */
    public void draw(RenderCanvas canvas, int timeMs) {
        int n = sequence.size();
        if (n == 0 || canvas.getWidth() <= 0 || canvas.getHeight() <= 0) {
            return;
        }
        layout(canvas.getWidth(), canvas.getHeight());
        // Index and in-segment time are clamped, so times before 0 or past the end show the first
        // or last image. For 3 images, 9000 ms gives i = 2, t = 3000 and p = 1.
        int i = Math.max(0, Math.min(timeMs / SEGMENT_MS, n - 1));
        int t = Math.max(0, Math.min(timeMs - i * SEGMENT_MS, SEGMENT_MS));
        float p = t / (float) SEGMENT_MS;
        int transitionStart = SEGMENT_MS - TRANSITION_MS;
        // q is the transition progress and is 0 outside it. At 5500 ms with 3 images, i = 1 and t
        // = 2500, which is past the start at 2000, so q = 0.5 and image 2 is drawn too. The last
        // image never starts a transition, so its t past 2000 still gives q = 0.
        float q = i < n - 1 && t > transitionStart ? (t - transitionStart) / (float) TRANSITION_MS : 0f;
        Slot cur = slots[i], next = q > 0f ? slots[i + 1] : null;
        // Both images must be usable; otherwise nothing at all is drawn for this frame.
        if (cur.fit == null || next != null && next.fit == null) {
            return; // an image that could not be decoded
        }
        switch (type) {
            case SCALE:
                // p runs the zoom across the whole segment.
                cur.draw(canvas, cur.zoom.rectAt(p), 1f, p);
                break;
            case SCALE_TRANS:
                cur.draw(canvas, cur.zoom.rectAt(p), 1f, p);
                if (next != null) {
                    // The next image sits at its zoom's start size and fades in with q over the
                    // current one.
                    next.draw(canvas, next.zoom.rectAt(0f), q, q);
                }
                break;
            case THAW:
                cur.draw(canvas, cur.still.rectAt(p), 1f, p);
                if (next != null) {
                    next.draw(canvas, next.grow.rectAt(q), 1f, q);
                }
                break;
            case GRADIENT:
                // This is a cross-fade: the two opacities always add up to 1.
                cur.draw(canvas, cur.still.rectAt(p), 1f - q, p);
                if (next != null) {
                    next.draw(canvas, next.still.rectAt(q), q, q);
                }
                break;
            case HORIZONTAL_TRANS:
            case VERTICAL_TRANS:
                // Positions follow q, not p, so outside a transition q stays 0 and the current
                // image holds one rect.
                cur.draw(canvas, cur.slideOut.rectAt(q), 1f, p);
                if (next != null) {
                    next.draw(canvas, next.slideIn.rectAt(q), 1f, q);
                }
                break;
            case WINDOW:
                cur.draw(canvas, cur.still.rectAt(p), 1f, p);
                if (next != null) {
                    // Only the incoming image is split into bands; the current one stays whole
                    // beneath it.
                    next.drawBlinds(canvas, q);
                }
                break;
        }
    }

    private void layout(int w, int h) {
        // Rebuilding only on a size change keeps the Parts' cached rects useful. The first call
        // also creates the slots, so the sequence size is read once, at the first draw.
        if (slots != null && w == width && h == height) {
            return;
        }
        width = w;
        height = h;
        if (slots == null) {
            slots = new Slot[sequence.size()];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Slot(sequence.getBitmap(i));
            }
        }
        for (Slot slot : slots) {
            slot.layout(w, h);
        }
    }

    /**
     * One image: its layer, its fitted rect and the animators the transition types move it with.
     */
    private final class Slot {
        final Bitmap bitmap;
        final Part image;
        Part[] blinds;
        RectF fit;
        FixedRectAnimator still;
        RectAnimator zoom, grow;
        OffsetRectAnimator slideOut, slideIn;

        Slot(Bitmap bitmap) {
            this.bitmap = bitmap;
            image = new Part(bitmap);
            if (type == UTransitionType.WINDOW && bitmap != null) {
                blinds = new Part[BLINDS];
                for (int k = 0; k < BLINDS; k++) {
                    // Integer division lays the bands edge to edge. For a 1000-pixel-high bitmap,
                    // the six bands start at 0, 166, 333, 500, 666 and 833, and the last ends at
                    // 1000, so no row is lost or repeated.
                    int top = k * bitmap.getHeight() / BLINDS, bottom = (k + 1) * bitmap.getHeight() / BLINDS;
                    blinds[k] = new Part(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bottom - top));
                }
            }
        }

        void layout(int w, int h) {
            // With no bitmap, fit stays null, which draw reads as a slot it must skip.
            if (bitmap == null) {
                return;
            }
            // bounds is fit rounded to whole pixels, the form in which the scale animators take
            // it.
            fit = BitmapUtils.calculateFitRectF(null, bitmap.getWidth(), bitmap.getHeight(), w, h);
            Rect bounds = new Rect();
            fit.round(bounds);
            still = new FixedRectAnimator(fit);
            zoom = new ScaleRectAnimator(bounds, new RectF(), fit, ZOOM, 1f);
            grow = new ScaleRectAnimator(bounds, new RectF(), fit, GROW, 1f);
            boolean horizontal = type != UTransitionType.VERTICAL_TRANS;
            // The slide factors are the canvas size measured in fitted widths (or heights),
            // negated: a 1080-wide canvas with a 720-wide fit gives fx = -1.5. Both slide
            // animators get the same factors.
            float fx = horizontal ? -w / fit.width() : 0f, fy = horizontal ? 0f : -h / fit.height();
            slideOut = new OffsetRectAnimator(fit, fx, fy);
            RectF entering = new RectF(fit);
            // The incoming image starts one canvas width to the right (or one height below) of its
            // fitted place.
            entering.offset(horizontal ? w : 0, horizontal ? 0 : h);
            slideIn = new OffsetRectAnimator(entering, fx, fy);
        }

        void draw(RenderCanvas canvas, RectF rect, float opacity, float progress) {
            image.draw(canvas, rect, opacity, progress);
        }

        /**
         * Opens the image in horizontal blinds: each band grows down from its top to its full
         * height as q goes from 0 to 1.
         */
        void drawBlinds(RenderCanvas canvas, float q) {
            // blinds exists here because draw calls this only for WINDOW with a non-null fit, and
            // a non-null fit means a bitmap was present when the slot was built.
            float band = fit.height() / BLINDS;
            for (int k = 0; k < BLINDS; k++) {
                float top = fit.top + k * band;
                blinds[k].draw(canvas, new RectF(fit.left, top, fit.right, top + band * q), 1f, q);
            }
        }
    }

    /**
     * A bitmap drawn by its own layer.
     */
    private final class Part {
        final Bitmap bitmap;
        final BitmapLayer layer = new BitmapLayer();
        final RectF lastRect = new RectF();
        /**
         * -1 lies outside every opacity draw passes (0 to 1), so the first draw always hands the
         * layer its bitmap.
         */
        float lastOpacity = -1f;

        Part(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The host is read when the layer calls back, not when the part is made, so attaching
            // after the slots exist still works.
            layer.attach(() -> {
                if (host != null) {
                    host.run();
                }
            });
        }

        void draw(RenderCanvas canvas, RectF rect, float opacity, float progress) {
            // A layer rebuilds its content on every setBitmap (and asks the host for a new frame),
            // so it is only given new values.
            if (opacity != lastOpacity || !rect.equals(lastRect)) {
                layer.setBitmap(bitmap, rect, opacity);
                lastRect.set(rect);
                lastOpacity = opacity;
            }
            // Progress goes to the layer on every frame, whether or not its values changed.
            layer.onDraw(canvas, progress);
        }
    }
}
