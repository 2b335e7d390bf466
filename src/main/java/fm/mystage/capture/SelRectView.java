/*
 * Draws a selection rectangle over the view and dims everything outside it with a half-transparent
 * black fill. Until the first handled touch or a setFixed call, onDraw resets the rectangle to
 * fill the view, with 10-pixel margins and 60 pixels left free at the bottom. After that,
 * touch-down anchors one corner and each move sets the opposite corner. setFixed locks a given
 * rectangle and turns touch handling off, and getRect returns the normalized, view-clipped
 * rectangle that drawing also uses.
 */
package fm.mystage.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SelRectView extends View {
    private Paint mRectPaint, mFadePaint;
    private Paint mTextPaint;
    /**
     * Raw corners as touched: start may lie right of or below end, so callers must go through
     * getRect to get an ordered rectangle.
     */
    private int mStartX = 0, mStartY = 0, mEndX = 0, mEndY = 0;
    /**
     * True until the first handled touch or setFixed; while it is true, every onDraw overwrites
     * the corners with the default margins.
     */
    private boolean mInitial = true;
    private boolean mEnabled = true; // if enabled (touch), expanding selection rect

    public SelRectView(Context context) {
        super(context);
        init();
    }

    public SelRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Sets a fixed selection rect. No changes allowed at this point. */
    public void setFixed(Rect rect)
    {
        mEnabled = false;
        // Clearing mInitial keeps onDraw from replacing the fixed corners with the default ones.
        mInitial = false;
        mStartX = rect.left;
        mEndX = rect.right;
        mStartY = rect.top;
        mEndY = rect.bottom;
    }

    /** Returns correct rect at all times. */
    public Rect getRect()
    {
        // Orders each axis pair with min and max, so dragging up or left still gives left <=
        // right, then clips to 0..width and 0..height; e.g. start (300,200) and end (-20,50) in a
        // 400-wide view give Rect(0,50,300,200).
        return new Rect(
                Math.max(0, Math.min(mStartX, mEndX)),
                Math.max(0, Math.min(mStartY, mEndY)),
                Math.min(getWidth(), Math.max(mEndX, mStartX)),
                Math.min(getHeight(), Math.max(mEndY, mStartY)));
    }

    private void init() {
        mRectPaint = new Paint();
        mRectPaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
        mTextPaint.setTextSize(20);
        mTextPaint.setAntiAlias(true);
        mFadePaint = new Paint();
        // Alpha 128 of 255 is about half opacity.
        mFadePaint.setColor(Color.argb(128, 0, 0, 0));
        mFadePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (mEnabled)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // grab point, start over
                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();
                    // A 25-pixel square gives a visible rectangle at once instead of a zero-size
                    // one before the first move arrives.
                    mEndX = mStartX + 25;
                    mEndY = mStartY + 25; // avoid flimmering
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    mEndX = x;
                    mEndY = y;
                    invalidate();
                    break;
            }
            // While enabled, every event is consumed, including up and cancel, and the first one
            // ends the default-rectangle mode.
            ret = true;
            mInitial = false;
        }
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mInitial)
        {
            mStartX = 10;
            mStartY = 10;
            mEndX = getWidth() - 10;
            mEndY = getHeight() - 60;
        }
        Rect rect = getRect();
        canvas.drawRect(rect, mRectPaint);
        // Four fade strips surround the rectangle with a 2-pixel gap, leaving the stroke undimmed:
        // the left and right strips are full height, and the top and bottom strips span only the
        // rectangle's width.
        canvas.drawRect(0, 0, rect.left - 2, getHeight(), mFadePaint);
        canvas.drawRect(rect.left - 2, 0, rect.right + 2, rect.top - 2, mFadePaint);
        canvas.drawRect(rect.left - 2, rect.bottom + 2, rect.right + 2, getHeight(), mFadePaint);
        canvas.drawRect(rect.right + 2, 0, getWidth(), getHeight(), mFadePaint);
        canvas.drawText("Selection", rect.right - 85, rect.bottom + 20, mTextPaint);
    }
}
