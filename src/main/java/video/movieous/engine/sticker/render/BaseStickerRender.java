/*
 * Places one sticker component through StickerFilter and decides on each frame whether it shows
 * and where. Content reaches the GL side through showComponent, which queues a one-component
 * sticker group on preDrawTasks; later content changes only flag the component as changed.
 * Positions come from timed points recorded against the time source, and the visibility window
 * comes from setDuration or the record calls. Each renderContent picks the point for the current
 * time, then either empties elements for that draw or sets the position, and restores elements
 * afterwards.
 */
package video.movieous.engine.sticker.render;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import video.movieous.engine.extra.sticker.StickerElement;
import video.movieous.engine.extra.sticker.StickerFilter;
import video.movieous.engine.extra.sticker.model.StickerAnchors;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.extra.sticker.model.StickerData;

/**
 * Draws one sticker over its input at its point, turned by its angle, while the time source's
 * time is inside [start, end). Points are given in output pixels, y growing downward, and place
 * the sticker's top-left corner.
 */
public abstract class BaseStickerRender extends StickerFilter {

    /**
     * Supplies the clock, in milliseconds, that points and the window are measured on; without one
     * every time reads 0.
     */
    public interface TimeSource {
        long currentTimeMs();
    }

    /**
     * A point the sticker moves to at a time of its time source.
     */
    public static class TimedPoint {
        public final int x;
        public final int y;
        public final long timeMs;

        public TimedPoint(int x, int y, long timeMs) {
            this.x = x;
            this.y = y;
            this.timeMs = timeMs;
        }
    }

    private final StickerComponent.Type type;
    protected StickerComponent component;
    /**
     * Copy-on-write, so pointAt can iterate while points are added or replaced without a
     * ConcurrentModificationException.
     */
    private final List<TimedPoint> points = new CopyOnWriteArrayList<>();
    private boolean keepPoints;
    private int rotation;
    private long startTime;
    // -1: open, the window then ends at the video duration if one is known
    private long endTime = -1;
    private TimeSource timeSource;
    private long videoDuration;
    /**
     * Set once a group has been queued; after that setContent only marks the component changed.
     */
    private boolean grouped;

    protected BaseStickerRender(Context context, StickerComponent.Type type) {
        super(context);
        this.type = type;
    }

    public void initSticker(int width, int height) {
        StickerComponent component = new StickerComponent();
        component.type = type;
        component.width = width;
        component.height = height;
        initFromComponent(component);
    }

    /**
     * The component is shared, not copied; its element is built once it has content.
     */
    public void initFromComponent(StickerComponent component) {
        this.component = component;
        // A unit anchor pair, matched by a unit pair at the point, draws the sticker at its size.
        component.anchor = new StickerAnchors(0, 0, 1, 0);
        // A component that arrives with content or frames is shown at once; an empty one waits for
        // a subclass setter.
        if (component.content != null || component.frameCount > 0) {
            showComponent();
        }
    }

    public StickerComponent getComponent() {
        return component;
    }

    /**
     * Puts the sticker at (x, y) from now on; with keepPoints the earlier points are kept with
     * their times, so the sticker replays its moves.
     */
    public void addPoint(int x, int y) {
        if (!keepPoints) {
            points.clear();
        }
        points.add(new TimedPoint(x, y, currentTime()));
    }

    public void setPoints(List<TimedPoint> points) {
        // pointAt stops at the first later point, so the list is expected in ascending timeMs.
        this.points.clear();
        this.points.addAll(points);
    }

    public List<TimedPoint> getPoints() {
        return points;
    }

    public void setKeepPoints(boolean keepPoints) {
        this.keepPoints = keepPoints;
    }

    /**
     * Degrees, counter-clockwise on the output.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setDuration(int beginMs, int durationMs) {
        startTime = beginMs;
        // Widened before adding, so a large begin plus duration cannot overflow int.
        endTime = (long) beginMs + durationMs;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        if (endTime >= 0) {
            return endTime;
        }
        // E.g. an open window with videoDuration 0 ends at Integer.MAX_VALUE ms.
        return videoDuration > 0 ? videoDuration : Integer.MAX_VALUE;
    }

    public void recordStartTime() {
        startTime = currentTime();
        // Reopens the end, so the sticker stays until recordEndTime or the video's end.
        endTime = -1;
    }

    public void recordEndTime() {
        endTime = currentTime();
    }

    public void setTimeSource(TimeSource timeSource, long videoDuration) {
        this.timeSource = timeSource;
        this.videoDuration = videoDuration;
    }

    protected void setContent(String content) {
        component.content = content;
        component.changed = true;
        if (!grouped) {
            showComponent();
        }
    }

    /**
     * Builds the component's element on the GL thread, before the next frame.
     */
    protected void showComponent() {
        grouped = true;
        StickerData data = new StickerData();
        data.components.add(component);
        // The queued task builds the group before the next frame; the add is done under the
        // preDrawTasks lock.
        synchronized (preDrawTasks) {
            preDrawTasks.add(() -> setStickerGroup(data));
        }
    }

    @Override
    protected void renderContent() {
        long now = currentTime();
        TimedPoint point = pointAt(now);
        // Hiding swaps elements for this draw only; the saved list is put back after
        // super.renderContent, so the built elements are not lost.
        List<StickerElement> savedElements = elements;
        if (point == null || now < startTime || now >= getEndTime()) {
            // hidden: the input alone is drawn
            elements = Collections.emptyList();
        } else {
            // A size change is turned into a content change so the element gets rebuilt.
            if (component.sizeChanged) {
                component.sizeChanged = false;
                component.changed = true;
            }
            // Output y grows upward. The element turns the quad by (180 - rotation) degrees.
            float y = getHeight() - point.y;
            // E.g. point (100, 200) on a 1080-high output gives anchors (100, 880)-(101, 880), a
            // unit pair matching the component's anchor.
            StickerAnchors position = new StickerAnchors(point.x, y, point.x + 1, y);
            position.width = getWidth();
            position.height = getHeight();
            position.rotation = 180 - rotation;
            setPosition(position);
        }
        super.renderContent();
        elements = savedElements;
    }

    private long currentTime() {
        return timeSource == null ? 0 : timeSource.currentTimeMs();
    }

    /**
     * The last point added at or before the time; the first point before that.
     */
    private TimedPoint pointAt(long timeMs) {
        TimedPoint found = null;
        // E.g. with points at 100, 500 and 900 ms, time 600 gives the 500 point and time 50 gives
        // the 100 point.
        for (TimedPoint point : points) {
            if (found != null && point.timeMs > timeMs) {
                break;
            }
            found = point;
        }
        return found;
    }
}
