/*
 * Checks three helpers: ImageSaver.loadBitmap's down-sampling of large pictures against the
 * Robolectric screen, CoroutinesAsyncTask's one-shot run and thread use, and
 * LegacyCompatCursorWrapper's added DATA and MIME_TYPE columns. The image test writes real PNGs to
 * the cache dir and loads them back by file Uri.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.calratec.imagefinder.utils.CoroutinesAsyncTask;
import com.calratec.imagefinder.utils.ImageSaver;
import com.calratec.imagefinder.utils.LegacyCompatCursorWrapper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UtilsRulesTest extends AppTest {
    /**
     * Writes a blank RGB_565 PNG of the given size and returns the width loadBitmap gives back.
     */
    private int loadedWidth(int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return ImageSaver.loadBitmap(app, Uri.fromFile(file)).getWidth();
    }

    @Test
    public void largeImagesAreSampledDownToTheScreen() throws Exception {
        // Robolectric's screen is 320x470 pixels.
        assertEquals(300, loadedWidth(300, 400));
        // 300x400 fits and is kept; 700x500 comes back 350 wide, a factor of 2, and 2560x3760
        // comes back 640 wide, a factor of 4, still above the 320-pixel screen width.
        assertEquals(350, loadedWidth(700, 500));
        assertEquals(640, loadedWidth(2560, 3760));
    }

    @Test
    public void asyncTaskRunsOnceWithItsCallbacksOnTheMainThread() throws Exception {
        // Copy-on-write because the background thread adds to it while the test thread reads.
        List<String> calls = new CopyOnWriteArrayList<>();
        Thread main = Looper.getMainLooper().getThread();
        CoroutinesAsyncTask<Integer, Void, Integer> task = new CoroutinesAsyncTask<Integer, Void, Integer>() {
            @Override
            public void onPreExecute() {
                calls.add("pre on main " + (Thread.currentThread() == main));
            }

            @Override
            public Integer doInBackground(Integer... numbers) {
                calls.add("background on main " + (Thread.currentThread() == main));
                // 21 doubled gives the 42 that onPostExecute receives.
                return numbers[0] * 2;
            }

            @Override
            public void onPostExecute(Integer result) {
                calls.add("post " + result + " on main " + (Thread.currentThread() == main));
            }
        };
        task.execute(21);
        // A second execute throws while the first is still pending, and again after it has
        // finished, so a task runs once.
        assertThrows(IllegalStateException.class, () -> task.execute(1));
        // Waits for all three callbacks; containsAll checks their threads, not their order.
        await(() -> calls.size() == 3);
        assertTrue(calls.toString(), calls.containsAll(
                Arrays.asList("pre on main true", "background on main false", "post 42 on main true")));
        assertThrows(IllegalStateException.class, () -> task.execute(1));
    }

    @Test
    public void cursorWrapperAddsTheMissingDataAndMimeTypeColumns() {
        String data = MediaStore.MediaColumns.DATA;
        String mimeType = MediaStore.MediaColumns.MIME_TYPE;
        Uri source = Uri.parse("content://com.calratec.imagefinder/ion/image.jpg");
        MatrixCursor plain = new MatrixCursor(new String[]{"_display_name", "_size"});
        plain.addRow(new Object[]{"image.jpg", 12});
        Cursor wrapped = new LegacyCompatCursorWrapper(plain, "image/jpeg", source);
        wrapped.moveToFirst();
        // Missing columns are appended after the cursor's own, DATA before MIME_TYPE; DATA holds
        // the source Uri as text and MIME_TYPE the type passed in.
        assertArrayEquals(new String[]{"_display_name", "_size", data, mimeType}, wrapped.getColumnNames());
        assertEquals("image.jpg", wrapped.getString(0));
        assertEquals(source.toString(), wrapped.getString(wrapped.getColumnIndex(data)));
        assertEquals("image/jpeg", wrapped.getString(wrapped.getColumnIndex(mimeType)));
        assertEquals(Cursor.FIELD_TYPE_STRING, wrapped.getType(3));

        MatrixCursor withData = new MatrixCursor(new String[]{data});
        withData.addRow(new Object[]{"/real/path"});
        Cursor partly = new LegacyCompatCursorWrapper(withData, "image/png", source);
        partly.moveToFirst();
        // Where DATA already exists only MIME_TYPE is added, and the real path is kept.
        assertArrayEquals(new String[]{data, mimeType}, partly.getColumnNames());
        assertEquals("/real/path", partly.getString(0));
        assertEquals("image/png", partly.getString(partly.getColumnIndex(mimeType)));
    }
}
