/*
 * Drives MainActivity end to end. pick builds the screen, presses the pick button, checks the
 * picker intent and feeds back a result naming the given Uri. The full test writes a PNG, runs
 * CropActivity with the intent MainActivity started, hands its result back and waits for the
 * results screen. It then finds the uploaded object under filesDir by the link's path and compares
 * it with the cropped cache file. The second test checks that a missing file gives the toast and
 * no crop.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class MainActivityTest extends AppTest {

    private MainActivity pick(Uri image) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnPick).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // receiveResult matches the picker intent to its request code and calls onActivityResult
        // with RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        return activity;
    }

    @Test
    public void pickedImageIsCroppedUploadedAndItsResultsOpen() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // An opaque fill at 40 by 30; OK with an untouched frame keeps the full width, which the
        // last assertion checks.
        bitmap.eraseColor(0xFF2E7D32);
        File picked = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = pick(Uri.fromFile(picked));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        // OK is only pressed once the crop view has its image.
        await(() -> ((ImageView) cropActivity.findViewById(R.id.cropImageView)).getDrawable() != null);
        cropActivity.findViewById(R.id.btnOk).performClick();
        await(cropActivity::isFinishing);
        // Drops the queued CropActivity intent, so the peek below can only see the results screen.
        shadowOf(activity).clearNextStartedActivities();
        // Passes the crop's real result code; the data is null because MainActivity uploads the
        // cache file, not anything in the intent.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), null);

        // The upload finishes asynchronously, so the test waits for the results screen to start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiBrowseActivity.class.getName(), results.getComponent().getClassName());
        String prefix = "https://firebasestorage.googleapis.com/v0/b/imagefinder-placeholder.appspot.com/o/";
        String link = results.getStringExtra("url");
        // The object path is URL-encoded after the prefix, so it starts "users%2F".
        assertTrue(link, link.startsWith(prefix + "users%2F"));
        // Decodes the part between the prefix and "?" into a relative path such as users/...,
        // looked up under filesDir in the bucket's folder.
        File object = new File(new File(app.getFilesDir(), "imagefinder-placeholder.appspot.com"),
                Uri.decode(link.substring(prefix.length(), link.indexOf('?'))));
        byte[] uploaded = Files.readAllBytes(object.toPath());
        // The uploaded bytes must equal the cropped cache file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "image.jpg").toPath()), uploaded);
        assertEquals(40, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }

    @Test
    public void unreadablePickStartsNoCrop() {
        // The file was never written, so decoding fails before any crop starts.
        MainActivity activity = pick(Uri.fromFile(new File(app.getFilesDir(), "missing.png")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.image_not_readable), ShadowToast.getTextOfLatestToast());
    }
}
