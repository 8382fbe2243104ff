/*
 * Checks that both result screens share, each given the screen and the WebView it shows.
 * checkPageMenu covers the options menu. pick fakes a long-press on an image through the WebView's
 * hit test and the context menu, and checkImageActions and checkDownloadedShare use it to copy,
 * save and share. Saving goes through each permission branch, then DownloadManager for an http
 * link or MediaStore for a data: image. assertSharedFile checks a share intent's content Uri, and
 * checkBack checks history first, then the interstitial.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The jobs that both result screens do, each through the screen's own code. */
final class ResultScreens {
    /**
     * Only static helpers; no instances.
     */
    private ResultScreens() {
    }

    /**
     * Builds a data: URL of a 4 by 4 PNG; NO_WRAP keeps line breaks out of the URL.
     */
    static String dataImage() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Share, copy and open the page that the screen shows; home closes it. */
    static void checkPageMenu(Activity activity, WebView webView) {
        // Captured before the clicks; every menu action is checked against this URL.
        String page = webView.getUrl();
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.action_share_url);
        // getNextStartedActivity removes the intent from the queue, so each later call sees only
        // what the next action starts.
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the page URL, a blank line, result_text, a line break, then app_url.
        assertEquals(page + "\n\n" + activity.getString(R.string.result_text) + "\n" + activity.getString(R.string.app_url),
                send.getStringExtra(Intent.EXTRA_TEXT));

        screen.clickMenuItem(R.id.action_copy_url);
        assertEquals(page, clipboardText(activity));
        assertEquals(activity.getString(R.string.page_url_copied), AppTest.snackbarText(activity));

        screen.clickMenuItem(R.id.action_open_browser);
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(page), view.getData());
        // Open-in-browser goes by the WebView's original URL; with it null, no activity starts.
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", null);
        screen.clickMenuItem(R.id.action_open_browser);
        assertNull(screen.getNextStartedActivity());

        screen.clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    static String clipboardText(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Long-presses an image in the page and picks an item of the context menu. */
    static void pick(Activity activity, WebView webView, String imageUrl, int item) {
        // The screen's context menu reads this hit test result as the long-pressed image and its
        // URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        activity.openContextMenu(webView);
        // The item is delivered as a context menu selection, as a tap on it would be.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
    }

    /** Copy the image's link; save it through each permission branch; share a data: image. */
    static void checkImageActions(Activity activity, WebView webView) throws Exception {
        pick(activity, webView, "https://images.test/a/cat.png", R.id.context_image_copy_link);
        assertEquals("https://images.test/a/cat.png", clipboardText(activity));

        ShadowActivity screen = shadowOf(activity);
        PackageManager packageManager = activity.getPackageManager();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Storage permission isn't granted yet, so saving asks for it instead of downloading.
        pick(activity, webView, "https://images.test/a/cat.png", R.id.context_image_save);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Robolectric queues the permission request as a started activity; popping it lets the
        // settings intent below be the next one.
        screen.getNextStartedActivity(); // the system's permission dialog
        // Denied with a rationale to show counts as a plain refusal: permission_error.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_error), AppTest.snackbarText(activity));
        // Denied without a rationale counts as permanent: a Snackbar whose action opens the app's
        // settings.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_permanent_denied), AppTest.snackbarText(activity));
        AppTest.snackbar(activity).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // "package:" plus the package name targets this app's details page.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // The permission is granted before the granted result is delivered again, so saving goes
        // ahead.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // An http image is saved through exactly one DownloadManager request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The shadow keeps its requests in a static map, the only place to read the queued request
        // from.
        java.util.Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowDownloadManager.class, "requestMap");
        DownloadManager.Request queued = requests.values().iterator().next();
        assertEquals(Uri.parse("https://images.test/a/cat.png"), shadowOf(queued).getUri());
        // The download keeps the URL's last path segment, cat.png, as its file name.
        assertTrue(shadowOf(queued).getDestination().toString().endsWith("/cat.png"));

        // A data: image is written through MediaStore instead of DownloadManager.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        ShadowContentResolver gallery = shadowOf(activity.getApplicationContext().getContentResolver());
        // The first insert takes the next id, so starting from 0 the image lands at images/1,
        // where the stream below is registered.
        gallery.setNextDatabaseIdForInserts(0);
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(images, "1"), saved);
        pick(activity, webView, dataImage(), R.id.context_image_save);
        assertTrue(saved.size() > 0);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification reports the good save.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A payload that is no image, or no base64, saves nothing and leaves no gallery entry.
        int inserts = gallery.getInsertStatements().size();
        pick(activity, webView, "data:image/png;base64,bm8gaW1hZ2U=", R.id.context_image_save);
        pick(activity, webView, "data:image/png;base64,%%", R.id.context_image_save);
        assertEquals(inserts, gallery.getInsertStatements().size());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Sharing a data: image needs no download, so the intent is started at once.
        pick(activity, webView, dataImage(), R.id.context_image_share);
        assertSharedFile(activity, screen.getNextStartedActivity());
    }

    /** The share intent's content Uri reads back the bytes of the file in filesDir/ion. */
    static void assertSharedFile(Activity activity, Intent share) throws Exception {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The image goes out as a content Uri, not a file path.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The Uri's last segment is the file's name inside filesDir/ion.
        File file = new File(new File(activity.getFilesDir(), "ion"), uri.getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertNotNull(in);
            byte[] bytes = in.readAllBytes();
            assertTrue(bytes.length > 0);
            // ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes.
            assertEquals(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"), new String(bytes, "ISO-8859-1"));
        }
    }

    /** Back walks the page's history first; with none left, the loaded interstitial shows and the screen closes. */
    static void checkBack(Activity activity, WebView webView, String interstitialField) {
        String first = webView.getUrl();
        // Two entries, the shown page then a later one, leave one step of history for the first
        // back.
        shadowOf(webView).pushEntryToHistory(first);
        shadowOf(webView).pushEntryToHistory("https://www.google.com/next");
        // Read by reflection, because each screen keeps its interstitial in a differently named
        // field.
        com.google.android.gms.ads.InterstitialAd ad = ReflectionHelpers.getField(activity, interstitialField);
        assertTrue(ad.isLoaded());

        activity.onBackPressed();
        // The first back only steps the WebView back to the first page; the screen stays.
        assertEquals(first, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With no history left, the second back shows the ad, which is then no longer loaded, and
        // closes the screen.
        assertFalse(ad.isLoaded());
        assertTrue(activity.isFinishing());
    }

    /** Shares an image that Ion downloads from a local server standing in for the site. */
    static void checkDownloadedShare(Activity activity, WebView webView) throws Exception {
        HttpServer server = AppTest.server();
        try {
            // The bytes need not form an image: sharing only copies them, and assertSharedFile
            // compares contents.
            byte[] image = "served image bytes".getBytes();
            AppTest.answer(server, "/pics/dog.png", 200, null, image);
            pick(activity, webView, AppTest.base(server) + "/pics/dog.png", R.id.context_image_share);
            // Ion downloads in the background, so the test waits for the share intent.
            AppTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertSharedFile(activity, share);
            // The shared file is named image.png, not dog.png from the URL.
            assertEquals("image.png", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        } finally {
            // Stops at once, and in finally so a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
