/*
 * TextView that, on a draw while fit is set, picks a text size from how many lines the text
 * wrapped into and then switches itself to one ellipsized line. onDraw runs the fitting after the
 * normal draw, so the first frame uses the original size and layout. The fit flag starts true and
 * is cleared by the fitting, so it runs once until setFitTextToBox(true) arms it again.
 */
package com.zalnovel.poteo;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    static final String TAG = "TextFitTextView";

    boolean fit = true;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFitTextToBox (Boolean fit) {
        this.fit = fit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (fit) { _shrinkToFit(); }

    }

    /**
     * Maps the current line count to a fixed size, for example 4 lines hits lines > 3 and gives
     * 25.0, 12 or more give 8.0. A single line keeps its size but is still made single-line.
     */
    protected void _shrinkToFit () {
        int myheight = getHeight();
        int mylines = getLineCount();
        int lines = getLineCount();
        float size = getTextSize();
        Log.v("shrink", "lines=" + lines + " size=" + size);
        if (lines > 11) { size = 8.0f; }
        else if (lines > 10) { size = 9.0f; }
        else if (lines > 9) { size = 10.0f; }
        else if (lines > 8) { size = 11.0f; }
        else if (lines > 7) { size = 12.0f; }
        else if (lines > 6) { size = 14.0f; }
        else if (lines > 5) { size = 16.0f; }
        else if (lines > 4) { size = 20.0f; }
        else if (lines > 3) { size = 25.0f; }
        else if (lines > 2) { size = 33.3f; }
        else if (lines > 1) { size = 50.0f; }
        else {
            fit = false;
    	    setSingleLine(true);
    	    setEllipsize(TextUtils.TruncateAt.END);
            return;
        }
        Log.v("shrink", "new size=" + size);
        // The float overload of setTextSize takes scaled-pixel units.
        setTextSize(size);
        // Cleared before setSingleLine triggers a relayout, so the next onDraw does not fit again
        // from the new one-line count.
        fit = false;
	    setSingleLine(true);
	    setEllipsize(TextUtils.TruncateAt.END);
    }
}
