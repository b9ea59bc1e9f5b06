package com.midato.GeoJotPlus.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent layer over the camera preview that outlines the area touched for focusing.
 * PreviewWorker sets the area on touch and clears it when the focus has finished.
 */
public class DrawingView extends View {

    private boolean haveTouch = false;
    private Rect touchArea;
    private final Paint paint;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * @return true while a touch focus is under way.
     */
    public boolean isTouching() {
        return haveTouch;
    }

    public void setHaveTouch(boolean touch, Rect area) {
        haveTouch = touch;
        touchArea = area;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (haveTouch && touchArea != null) {
            canvas.drawRect(touchArea, paint);
        }
    }

}
