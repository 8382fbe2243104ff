// Stand-in for simplecropview's CropImageView, which no registry here serves: an ImageView that
// draws a crop frame over its bitmap (the whole image at first), lets a touch drag move the
// frame's nearest corner, and gives the bitmap's pixels inside the frame.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Each touch maps through the inverted image matrix into bitmap pixels, clamped to the bitmap.
 * ACTION_DOWN picks the nearer left or right edge and top or bottom edge, and later moves keep
 * that choice. The frame stays at least one pixel wide and tall, and getCroppedBitmap rounds it to
 * whole pixels.
 */
public class CropImageView extends ImageView {
    private final Paint framePaint = new Paint();
    // The frame, in the bitmap's pixels.
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    private boolean movingLeft;
    private boolean movingTop;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
        framePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm != null) {
            frame.set(0, 0, bm.getWidth(), bm.getHeight());
        }
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF shown = new RectF();
            getImageMatrix().mapRect(shown, frame);
            shown.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(shown, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(point);
        float x = Math.max(0, Math.min(bitmap.getWidth(), point[0]));
        float y = Math.max(0, Math.min(bitmap.getHeight(), point[1]));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            movingLeft = Math.abs(x - frame.left) <= Math.abs(x - frame.right);
            movingTop = Math.abs(y - frame.top) <= Math.abs(y - frame.bottom);
        }
        if (movingLeft) {
            frame.left = Math.min(x, frame.right - 1);
        } else {
            frame.right = Math.max(x, frame.left + 1);
        }
        if (movingTop) {
            frame.top = Math.min(y, frame.bottom - 1);
        } else {
            frame.bottom = Math.max(y, frame.top + 1);
        }
        invalidate();
        return true;
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        Rect area = new Rect();
        frame.round(area);
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }
}
