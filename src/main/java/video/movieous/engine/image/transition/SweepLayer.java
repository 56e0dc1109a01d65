/*
 * Draws a sweep effect in three stages over totalProgress. First a white line either grows out
 * from a center point (mode 0) or slides by an offset (mode 1). Next, two parallel lines move
 * apart from the base line, and the content texture is drawn clipped by a BetweenLinesFilter to
 * the band between them. Last, the content is drawn clipped to the band left by the final
 * middle-stage frame. Geometry stays in normalized [-1, 1] coordinates with y pointing up, and is
 * mapped to pixels of bounds only when a line is drawn. A transition handle from the host's
 * transition manager is drawn first on every frame.
 */
package video.movieous.engine.image.transition;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import video.movieous.engine.image.filter.BetweenLinesFilter;
import video.movieous.engine.image.render.RenderCanvas;
import video.movieous.engine.image.render.RenderPaint;
import video.movieous.engine.image.util.AppResources;

public class SweepLayer extends Layer {

    /**
     * Static, so every SweepLayer shares the same stage length.
     */
    private static float phaseLength = 0.4f;
    private float phaseStart = 0.3f;

    private float radius;
    private BetweenLinesFilter clipper;
    private boolean clipApplied;

    private int mode; // 0 - line grows from a center point, 1 - line moves by an offset

    private PointF startPoint, endPoint, centerPoint, midPoint;
    /**
     * For a vertical line, intercept holds its x; for a horizontal line it holds its y. Slope is 0
     * in both of those cases.
     */
    private float slope, intercept, upperBound, lowerBound, offset;
    private float maxDistance, lineWidth;
    private RenderPaint paint;
    private boolean slopeEnabled;
    private TransitionHandle transition;

    /**
     * Mode 0: radius is the distance from the center to whichever end point is farther. With start
     * (-1,0), end (1,0) and center (0.5,0), the distances are 1.5 and 0.5, so radius is 1.5.
     */
    public SweepLayer(float startX, float startY, float endX, float endY, float centerX, float centerY) {
        clipper = new BetweenLinesFilter();
        mode = 0;

        duration = 3000;
        centerPoint = new PointF(centerX, centerY);

        double startDistance = Math.sqrt(Math.pow(startX - centerX, 2) + Math.pow(startY - centerY, 2));
        double endDistance = Math.sqrt(Math.pow(endX - centerX, 2) + Math.pow(endY - centerY, 2));

        radius = (float) Math.max(startDistance, endDistance);

        initGeometry(startX, startY, endX, endY);
    }

    public SweepLayer(float startX, float startY, float endX, float endY, float offset) {
        clipper = new BetweenLinesFilter();
        mode = 1;

        duration = 3000;

        // offset must be set before initGeometry runs, because computeMaxDistance reads it.
        this.offset = offset;

        initGeometry(startX, startY, endX, endY);
    }

    private void initGeometry(float startX, float startY, float endX, float endY) {
        startPoint = new PointF(startX, startY);
        endPoint = new PointF(endX, endY);
        midPoint = new PointF();

        // slopeEnabled is false only for a vertical line; it is handed to the clipper with the
        // line parameters.
        slopeEnabled = (startX != endX);

        paint = new RenderPaint();
        paint.setColor(Color.WHITE);
        // The five-density-unit width is rounded to whole pixels: at density 2 it is (int) 10.5 =
        // 10.
        lineWidth = (int) (AppResources.getInstance().getDensity() * 5f + 0.5f);

        paint.setStrokeWidth(lineWidth);

        // computeLine has to run first, because the mode-1 branch of computeMaxDistance uses slope
        // and intercept.
        computeLine();
        computeMaxDistance();
        clipper.setBlendDisabled(false);
    }

    private void computeLine() {

        if (startPoint.x == endPoint.x) {
            slope = 0;
            intercept = startPoint.x;
        } else if (startPoint.y == endPoint.y) {
            slope = 0;
            intercept = startPoint.y;
        } else {

            slope = (endPoint.y - startPoint.y) / (endPoint.x - startPoint.x);
            // This equals endY - slope * endX. For points (0,1) and (1,2), slope is 1 and the
            // intercept is (2 - 1) / (0 - 1) + 2 = 1.
            intercept = (endPoint.y * endPoint.x - startPoint.y * endPoint.x) / (startPoint.x - endPoint.x) + endPoint.y;
        }
    }

    @Override
    public void onAttach() {
        super.onAttach();

        if (transition == null) {
            // The lookup result is cached. While it stays null, drawTransition repeats the lookup
            // on every draw.
            transition = host.getTransitionManager().getTransition(this);
        }

        if (transition != null) {
            transition.setHidden(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (transition != null) {
            transition.setHidden(true);
            transition.release();
            // The released handle is dropped, so a later attach or draw looks up a new one.
            transition = null;
        }
    }


    @Override
    public void onDraw(RenderCanvas canvas, float totalProgress) {

        // The transition is drawn before the visibility check, so it draws even while this layer
        // is hidden.
        drawTransition(canvas);

        if (!visible) {
            return;
        }

        if (content != null) {
            content.prepare(canvas);
        }

        // With phaseStart 0.3 and phaseLength 0.4, progress up to 0.3 draws the line stage, 0.3 to
        // 1.0 draws the band stage, and anything past 1.0 draws only the clip.
        if (totalProgress <= phaseStart) {
            drawPhase(canvas, totalProgress / phaseStart);
        } else if (totalProgress <= phaseStart + phaseLength + 0.3f) {

            float progress;
            // The band opens over 0.3 to 0.5, reaching progress 0.5. It holds at 0.5 until 0.8,
            // then opens on to progress 1.0 at 1.0; for example, 0.9 gives (0.9 - 0.6) / 0.4 =
            // 0.75.
            if (totalProgress < phaseStart + phaseLength * 0.5f) {
                progress = (totalProgress - phaseStart) / phaseLength;
            } else if (totalProgress <= phaseStart + phaseLength * 0.5f + 0.3f) {
                progress = 0.5f;
            } else {
                progress = (totalProgress - 0.3f - phaseStart) / phaseLength;
            }

            float dim = Math.min(bounds.width(), bounds.height());
            // The margin lineWidth * 4 / dim lets the band open past maxDistance. With lineWidth
            // 10 and a smaller side of 1000 pixels, the margin is 0.04.
            float distance = (progress) * (maxDistance + lineWidth * 4.0f / dim);

            // In mode 1 the band is centered on the line after its full offset, where the line
            // stage left it.
            float baseIntercept = mode == 0 ? intercept : intercept + offset * 1.0f;

            upperBound = baseIntercept + distance;
            lowerBound = baseIntercept - distance;

            // The clipped content is drawn first and the two bound lines are drawn over it.
            drawClip(canvas);
            drawBounds(canvas, progress);
        } else {
            drawClip(canvas);
        }
    }


    private void drawTransition(RenderCanvas canvas) {
        if (transition == null) {
            transition = host.getTransitionManager().getTransition(this);
        }

        if (transition != null) {
            transition.onDraw(canvas, 1.0f);
        }
    }

    private void drawClip(RenderCanvas canvas) {
        if (content != null && content.prepare(canvas)) {

            // The clipper is set up once, after bounds is non-empty. onSizeChanged clears
            // clipApplied so the setup runs again with the new output rect.
            if (!clipApplied && !bounds.isEmpty()) {
                clipper.init();
                clipper.setOutputRect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                clipApplied = true;
            }

            if (clipApplied) {
                canvas.beginCustomDraw();
                // Both clip lines use the same slope, which keeps the band between two parallel
                // lines.
                clipper.setLineParams(slope, upperBound, slope, lowerBound, slopeEnabled);
                clipper.draw(0.0f, content.texture.getTextureId(), content.rect, new RectF(content.current), bounds);

                canvas.endCustomDraw();
            }

        }
    }


    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Forces drawClip to re-run init and setOutputRect at the new size.
        this.clipApplied = false;
    }

    /**
     * A mode other than 0 or 1 draws no line in this stage.
     */
    private void drawPhase(RenderCanvas canvas, float progress) {
        if (mode == 1) {
            drawMovingLine(canvas, progress);
        } else if (mode == 0) {
            drawRadialLine(canvas, progress);
        }
    }


    private void drawMovingLine(RenderCanvas canvas, float progress) {
        float startX, startY, endX, endY;

        // A diagonal line moves vertically by offset * progress. A vertical line instead shifts in
        // x, and a horizontal one shifts in y.
        float currentIntercept = intercept + offset * progress;

        if (startPoint.x == endPoint.x) { // vertical line
            startX = startPoint.x + offset * progress;
            endX = endPoint.x + offset * progress;
            startY = startPoint.y;
            endY = endPoint.y;
        } else if (startPoint.y == endPoint.y) { // horizontal line
            startX = startPoint.x;
            endX = endPoint.x;
            startY = startPoint.y + offset * progress;
            endY = endPoint.y + offset * progress;
        } else { // diagonal line
            startX = startPoint.x;
            startY = slope * startX + currentIntercept;
            endX = endPoint.x;
            endY = slope * endX + currentIntercept;
        }

        // map normalized [-1, 1] coordinates to pixels
        startX = 1.0f + (startX - 1.0f) / 2.0f;
        // The mapping is x' = (x + 1) / 2 * width and y' = (1 - y) / 2 * height, so (-1, 1) lands
        // at (0, 0) and (1, -1) at (width, height).
        startX = startX * bounds.width();
        startY = -(startY - 1.0f) / 2.0f;
        startY = startY * bounds.height();
        endX = 1.0f + (endX - 1.0f) / 2.0f;
        endX = endX * bounds.width();
        endY = -(endY - 1.0f) / 2.0f;
        endY = endY * bounds.height();

        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    private void drawRadialLine(RenderCanvas canvas, float progress) {
        float startX, startY, endX, endY;

        // Each end sits radius * progress from the center. On a diagonal the x half-extent is
        // scaled by cos(atan(slope)) so the length along the line stays radiusProgress; at slope 1
        // and radius 1, x spans ±0.707.
        float radiusProgress = radius * progress;

        if (startPoint.x == endPoint.x) { // vertical line
            startX = centerPoint.x;
            endX = centerPoint.x;

            startY = centerPoint.y + radiusProgress;
            endY = centerPoint.y - radiusProgress;
        } else if (startPoint.y == endPoint.y) { // horizontal line
            startX = centerPoint.x + radiusProgress;
            endX = centerPoint.x - radiusProgress;
            startY = centerPoint.y;
            endY = centerPoint.y;
        } else {
            radiusProgress = (float) (radiusProgress * Math.cos(Math.atan(slope)));

            startX = centerPoint.x + radiusProgress;
            endX = centerPoint.x - radiusProgress;

            startY = slope * startX + intercept;
            endY = slope * endX + intercept;
        }

        // Same normalized-to-pixel mapping as in drawMovingLine.
        startX = 1.0f + (startX - 1.0f) / 2.0f;
        startX = startX * bounds.width();
        startY = -(startY - 1.0f) / 2.0f;
        startY = startY * bounds.height();
        endX = 1.0f + (endX - 1.0f) / 2.0f;
        endX = endX * bounds.width();
        endY = -(endY - 1.0f) / 2.0f;
        endY = endY * bounds.height();

        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    private void drawBounds(RenderCanvas canvas, float progress) {
        drawLine(canvas, upperBound);
        drawLine(canvas, lowerBound);
    }

    /**
     * Draws the line at the given intercept with the layer's slope. Diagonal lines run from x = -3
     * to 3, which covers every part of the line inside the [-1, 1] square.
     */
    private void drawLine(RenderCanvas canvas, float intercept) {
        float startX, startY, endX, endY;

        if (startPoint.x == endPoint.x) { // vertical line
            startX = intercept;
            endX = intercept;
            startY = startPoint.y;
            endY = endPoint.y;
        } else if (startPoint.y == endPoint.y) { // horizontal line
            startX = startPoint.x;
            endX = endPoint.x;
            startY = intercept;
            endY = intercept;
        } else {
            startX = -3.0f;
            endX = 3.0f;

            startY = startX * slope + intercept;
            endY = endX * slope + intercept;
        }

        startX = 1.0f + (startX - 1.0f) / 2.0f;
        startX = startX * bounds.width();
        startY = -(startY - 1.0f) / 2.0f;
        startY = startY * bounds.height();
        endX = 1.0f + (endX - 1.0f) / 2.0f;
        endX = endX * bounds.width();
        endY = -(endY - 1.0f) / 2.0f;
        endY = endY * bounds.height();

        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Finds how far the band must open, in intercept units, to reach the farthest part of the [-1,
     * 1] square. For a vertical line at x = 0.5 this is max(1.5, 0.5) = 1.5.
     */
    private void computeMaxDistance() {
        float a, b, c, length;

        if (startPoint.x == endPoint.x) { // vertical
            float start;
            if (mode == 0) {
                start = startPoint.x;
            } else {
                start = startPoint.x + offset;
            }
            maxDistance = Math.max(Math.abs(start - -1.0f), Math.abs(1.0f - start));
        } else if (startPoint.y == endPoint.y) { // horizontal
            float start;
            if (mode == 0) {
                start = startPoint.y;
            } else {
                start = startPoint.y + offset;
            }
            maxDistance = Math.max(Math.abs(start - -1.0f), Math.abs(1.0f - start));
        } else {
            if (mode == 0) {
                // Mode 0 builds ax + by + c = 0 from the two end points. Mode 1 uses y = slope * x
                // + intercept + offset.
                a = endPoint.y - startPoint.y;
                b = startPoint.x - endPoint.x;
                c = endPoint.x * startPoint.y - startPoint.x * endPoint.y;
            } else {
                a = slope;
                b = -1.0f;
                c = intercept + offset;
            }

            // A corner's distance is |a*x + b*y + c| / length, the perpendicular distance from the
            // line.
            length = (float) Math.sqrt(a * a + b * b);

            // distances from the line to the corners of the [-1, 1] square
            float maxCornerDistance;

            float distTopLeft = a * (-1.0f) + b * (1.0f) + c;
            distTopLeft = Math.abs(distTopLeft) / length;
            maxCornerDistance = distTopLeft;

            float distTopRight = a * (1.0f) + b * (1.0f) + c;
            distTopRight = Math.abs(distTopRight) / length;
            maxCornerDistance = Math.max(maxCornerDistance, distTopRight);

            float distBottomRight = a * (1.0f) + b * (-1.0f) + c;
            distBottomRight = Math.abs(distBottomRight) / length;
            maxCornerDistance = Math.max(maxCornerDistance, distBottomRight);

            float distBottomLeft = a * (-1.0f) + b * (-1.0f) + c;
            distBottomLeft = Math.abs(distBottomLeft) / length;
            maxCornerDistance = Math.max(maxCornerDistance, distBottomLeft);

            float userSlope = 1.0f;

            if (slopeEnabled) {
                userSlope = slope;
            }

            float cornerIntercept;

            // cornerIntercept is the intercept of the parallel line through the farthest corner.
            // For y = x, corner (-1, 1) is farthest and gives 2, so maxDistance is 2.
            if (maxCornerDistance == distTopLeft) {
                cornerIntercept = 1.0f - userSlope * (-1.0f);
            } else if (maxCornerDistance == distTopRight) {
                cornerIntercept = 1.0f - userSlope * (1.0f);
            } else if (maxCornerDistance == distBottomRight) {
                cornerIntercept = -1.0f - userSlope * (1.0f);
            } else {
                cornerIntercept = -1.0f - userSlope * (-1.0f);
            }

            // maxDistance is an intercept difference rather than a perpendicular distance,
            // matching how upperBound and lowerBound are offset. In mode 0, offset keeps its
            // default of 0.
            maxDistance = Math.abs(cornerIntercept - (intercept + offset));
        }
    }

    /**
     * With phaseStart 0 the line stage is skipped for any positive progress. The band stage then
     * runs up to 0.7 (0 + 0.4 + 0.3), and after that only the clip is drawn.
     */
    public TransitionHandle resetPhase() {
        this.phaseStart = 0.0f;

        return this;
    }

}
