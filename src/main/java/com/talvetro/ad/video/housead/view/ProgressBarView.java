package com.talvetro.ad.video.housead.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar along the bottom of the video, filled by progress (0-1000).
 */
public class ProgressBarView extends View {
    private final Paint mPaint = new Paint();
    private volatile int mProgress;

    public ProgressBarView(Context context) {
        super(context);
        mPaint.setColor(Color.rgb(255, 160, 0));
    }

    /**
     * May be called from any thread; values outside 0-1000 are clamped.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(1000, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.round(4 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * mProgress / 1000f, getHeight(), mPaint);
    }
}
