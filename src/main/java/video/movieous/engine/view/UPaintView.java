/*
 * Records finger strokes as Paths and redraws all of them on every invalidate, using one
 * round-capped stroke paint.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent overlay the user draws strokes on with a finger; the edit managers draw it into
 * the frame as a sticker.
 */
public class UPaintView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each down starts a new path; moves and the final up extend the last one.
     */
    private final List<Path> strokes = new ArrayList<>();
    private float lastX;
    private float lastY;

    public UPaintView(Context context) {
        this(context, null);
    }

    public UPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 8 dp, e.g. 24 px at density 3.
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(x, y);
                strokes.add(path);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move without a preceding down has no path to extend, so the event is refused.
                if (strokes.isEmpty()) {
                    return false;
                }
                // smooth the stroke through the midpoints of the touch samples
                strokes.get(strokes.size() - 1).quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                if (!strokes.isEmpty()) {
                    // The up closes the stroke with a straight line to the final sample.
                    strokes.get(strokes.size() - 1).lineTo(x, y);
                }
                break;
            default:
                // Other actions, such as a cancel or a second pointer, are not handled and leave
                // the strokes as they are.
                return false;
        }
        // This sample becomes the control point of the next quad segment.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : strokes) {
            canvas.drawPath(path, paint);
        }
    }
}
