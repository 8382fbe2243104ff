package com.calratec.imagefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** Base of the tests: the app as Android starts it, waiting on work that ends on the main thread, and a local web server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Robolectric gives each test a fresh application, with its own files and cache directories.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Android creates the manifest's providers as the app's process starts; Robolectric waits for their first use.
     * FirebaseApp, FileProvider and Material's SnackbarManager keep static state, which a new process starts without.
     */
    @Before
    public void startProviders() throws Exception {
        // This runs before the providers are acquired below, so that FirebaseApp's init provider
        // starts Firebase again for this test's app.
        FirebaseApp.clearInstancesForTest();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // With the singleton null, SnackbarManager builds a new one, so no Snackbar queued by an
        // earlier test is waiting.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Acquiring the authority makes Robolectric create the provider. Closing the client
            // leaves the provider in place.
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** Starts a result screen as MainActivity does, for the link of an uploaded image. */
    protected <T extends Activity> T start(Class<T> screen, String link) {
        // setup runs create, start and resume. The idle then runs the work they posted, such as
        // the first page load.
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("url", link)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is visible to PackageManager from now on, which is what NetworkUtils checks.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The showing Snackbar's view, or null. */
    static View snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The text view sits inside the content layout inside the Snackbar's own view, hence two
        // parents.
        return text == null ? null : (View) text.getParent().getParent();
    }

    static String snackbarText(Activity activity) {
        View snackbar = snackbar(activity);
        return snackbar == null ? null
                : ((TextView) snackbar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // On timeout this returns without failing, and the caller's next assertion reports the
        // failure.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads, such as network downloads, time to post their
            // results to the main looper.
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A web server on 127.0.0.1 that stands in for the sites the app talks to. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, which base reads back. A backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers path with status, an optional Location header and body. */
    static void answer(HttpServer server, String path, int status, String location, byte[] body) {
        server.createContext(path, exchange -> {
            // The request body is read fully before the answer, so no unread input is left on the
            // connection.
            exchange.getRequestBody().readAllBytes();
            if (location != null) {
                exchange.getResponseHeaders().add("Location", location);
            }
            // For HttpServer, a length of -1 sends no body, while 0 would mean a chunked body of
            // any length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
