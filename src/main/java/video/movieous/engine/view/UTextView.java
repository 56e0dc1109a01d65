/*
 * Behaves exactly as a TextView; only the context and the context-plus-attributes constructors are
 * provided.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text overlay; the edit managers draw it into the frame as a sticker.
 */
public class UTextView extends TextView {

    public UTextView(Context context) {
        super(context);
    }

    public UTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
