/*
 * Runs both upload storages end to end: the Firebase one against the storage stubs, which keep
 * objects on local disk, and the Google one against an in-process HTTP server. A Callback is both
 * the Context handed to BaseStorage.Factory and the StorageCallback collecting progress, link and
 * error, and it points the Google upload URL at the server. Each upload blocks until a link or an
 * error arrives.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.calratec.imagefinder.storage.BaseStorage;
import com.calratec.imagefinder.storage.FirebaseStorage;
import com.calratec.imagefinder.storage.GoogleStorage;
import com.calratec.imagefinder.storage.StorageCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UploadTest extends AppTest {
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(app);
    private HttpServer server;

    /** The StorageCallback that BaseStorage finds in its Context; the Google upload URL points here. */
    static final class Callback extends ContextWrapper implements StorageCallback {
        /**
         * Every progress value in arrival order; the Firebase test checks the last one.
         */
        final List<Integer> progress = new ArrayList<>();
        String link;
        String error;
        /**
         * Replaces the google_upload_url string; null when a test leaves it unset.
         */
        String uploadUrl;

        Callback() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // A fresh Resources on the same assets, metrics and configuration, so getString for
            // any other id still comes from the app's own table.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.google_upload_url ? uploadUrl : real.getString(id);
                }
            };
        }

        @Override
        public void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public void onLinkReady(String value) {
            link = value;
        }

        @Override
        public void onError(String value) {
            error = value;
        }

        Callback upload(BaseStorage storage, File file) throws InterruptedException {
            storage.uploadFile(file);
            // Blocks until either a link or an error arrives; progress alone does not end the
            // wait.
            AppTest.await(() -> link != null || error != null);
            return this;
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private BaseStorage storage(Callback callback, String process) {
        // commit is synchronous, so the factory reads the new process value straight away.
        preferences.edit().putString("process_list", process).commit();
        return BaseStorage.Factory.create(callback, preferences);
    }

    private File image(byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), "image.jpg");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void processSettingPicksTheStorage() {
        assertTrue(storage(new Callback(), "0") instanceof FirebaseStorage);
        assertTrue(storage(new Callback(), "1") instanceof GoogleStorage);
        assertTrue(storage(new Callback(), "2") instanceof FirebaseStorage);
        // Value 2 picks Firebase like 0, and the process after 2 is 0.
        assertEquals(0, BaseStorage.Factory.nextProcess(2));
    }

    @Test
    public void firebaseUploadStoresTheBytesAndHandsOnTheMediaLink() throws Exception {
        byte[] bytes = new byte[20_000];
        // The fixed seed gives the same 20,000 bytes every run; the stub copies them in 8192-byte
        // reads, so progress arrives for about 8192, 16384 and 20000 bytes.
        new Random(1).nextBytes(bytes);
        Callback callback = new Callback();
        callback.upload(storage(callback, "0"), image(bytes));

        assertNull(callback.error);
        String bucket = "imagefinder-placeholder.appspot.com";
        String prefix = "https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/";
        assertTrue(callback.link, callback.link.startsWith(prefix + "users%2F") && callback.link.endsWith(".jpg?alt=media"));
        // Decoding the part between /o/ and ? undoes the stub's Uri.encode, giving a users/...
        // path; the stub keeps the object at that path under files/<bucket>, so the bytes can be
        // read back.
        String path = Uri.decode(callback.link.substring(prefix.length(), callback.link.indexOf('?')));
        File object = new File(new File(app.getFilesDir(), bucket), path);
        assertArrayEquals(bytes, Files.readAllBytes(object.toPath()));
        assertEquals(100, (int) callback.progress.get(callback.progress.size() - 1));
    }

    @Test
    public void firebaseUploadOfAnUnreadableFileReportsItsError() throws Exception {
        Callback callback = new Callback();
        // No such file exists, so the copy fails in the stub, and the message passed on to onError
        // must name the file.
        callback.upload(storage(callback, "0"), new File(app.getCacheDir(), "missing.jpg"));
        assertNull(callback.link);
        assertTrue(callback.error, callback.error.contains("missing.jpg"));
    }

    @Test
    public void googleUploadPostsTheFileAndScrapesTheImageLink() throws Exception {
        server = AppTest.server();
        String base = AppTest.base(server);
        StringBuilder posted = new StringBuilder();
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the multipart body survives as text for
            // the contains checks.
            posted.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.getResponseHeaders().add("Location", base + "/page");
            // A 302 to /page with no body (length -1) is the redirect the storage must follow
            // before scraping.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        AppTest.answer(server, "/page", 200, null,
                "<html><body><img id=\"uploaded-image\" src=\"//images.test/abc.jpg\"></body></html>".getBytes());
        Callback callback = new Callback();
        callback.uploadUrl = base + "/upload";
        callback.upload(storage(callback, "1"), image("picture bytes".getBytes()));

        assertNull(callback.error);
        // The image's src is protocol-relative; the link is expected with https: in front.
        assertEquals("https://images.test/abc.jpg", callback.link);
        assertTrue(posted.toString(), posted.toString().contains("name=\"encoded_image\"")
                && posted.toString().contains("picture bytes"));
    }

    @Test
    public void googleUploadErrorsReachTheCallback() throws Exception {
        server = AppTest.server();
        String base = AppTest.base(server);
        AppTest.answer(server, "/plain", 200, null, "ok".getBytes());
        AppTest.answer(server, "/no-location", 302, null, new byte[0]);
        AppTest.answer(server, "/no-image", 302, base + "/empty", new byte[0]);
        AppTest.answer(server, "/empty", 200, null, "<html><body></body></html>".getBytes());
        // The cases are a 200 with no redirect, a 302 with no Location, and a redirect to a page
        // lacking the uploaded image; each must yield its own message.
        String[][] cases = {{"/plain", "Wrong HTTP header"}, {"/no-location", "Null Google link"}, {"/no-image", "Null Link!"}};
        for (String[] c : cases) {
            Callback callback = new Callback();
            callback.uploadUrl = base + c[0];
            callback.upload(storage(callback, "1"), image("picture bytes".getBytes()));
            assertEquals(c[0], c[1], callback.error);
        }
        Callback callback = new Callback();
        // A null file fails with its own message; uploadUrl is left unset here.
        callback.upload(storage(callback, "1"), null);
        assertEquals("File is NULL!", callback.error);
    }
}
