/*
 * Tests CropActivity on an image that the test writes to the cache as image.jpg, the file the
 * screen loads. open waits until the progress view is GONE, which marks the end of loading.
 * Dragging the frame and pressing OK must write just the framed pixels back to image.jpg with
 * RESULT_OK. Without an image the screen warns with a toast, and cancel leaves with
 * RESULT_CANCELED.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calratec.imagefinder.utils.ImageSaver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CropActivityTest extends AppTest {
    private CropActivity open() throws Exception {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class).setup().get();
        // await runs the main looper for up to ten seconds, so loading done off the test thread
        // can post its result.
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The image matrix maps into the view's content area, so padding is added to reach view
        // coordinates; meta state 0 means no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + view.getPaddingLeft(), y + view.getPaddingTop(), 0));
    }

    @Test
    public void okSavesThePixelsInsideTheDraggedFrame() throws Exception {
        // A 40 by 30 red image whose bottom right quarter, x 20 to 39 and y 15 to 29, is a 20 by
        // 15 blue block.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 15; y < 30; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        ImageSaver.saveBitmapToCache(app, "image.jpg", image);
        CropActivity activity = open();

        // Drags the frame's top left corner from the image's corner to its middle.
        ImageView view = activity.findViewById(R.id.cropImageView);
        // Image coordinates of the top left corner (0,0) and the middle (20,15); mapPoints turns
        // them into view coordinates in place.
        float[] points = {0, 0, 20, 15};
        view.getImageMatrix().mapPoints(points);
        // Down, move and up drag the frame's corner from (0,0) to (20,15), so the frame spans
        // (20,15) to (40,30), exactly the blue block, and the crop is 20 by 15.
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1]);
        touch(view, MotionEvent.ACTION_MOVE, points[2], points[3]);
        touch(view, MotionEvent.ACTION_UP, points[2], points[3]);
        activity.findViewById(R.id.btnOk).performClick();
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(new File(app.getCacheDir(), "image.jpg").getPath());
        assertEquals(20, cropped.getWidth());
        assertEquals(15, cropped.getHeight());
        // (10,7) is the crop's middle; JPEG compression shifts colours, so ranges are checked
        // instead of pure blue.
        int middle = cropped.getPixel(10, 7);
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 60);
    }

    @Test
    public void unreadableImageWarnsAndCancelLeavesWithoutACrop() throws Exception {
        // No image.jpg is written in this test, so loading fails and the crop_fail toast appears.
        CropActivity activity = open();
        assertEquals(app.getString(R.string.crop_fail), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
