/*
 * Uploads an image file to Google's upload endpoint and scrapes the resulting page for the
 * uploaded image's link. uploadFile posts the file as multipart form data with redirects off,
 * expects a 302 reply, and passes the Location header to LinkScrapeTask. That task loads the page
 * in the background with Jsoup and takes the first element matching a selector from string
 * resources. It then reports the link or an error to the callback and logs success or failure.
 */
package com.calratec.imagefinder.storage;

import android.content.Context;
import android.util.Log;

import com.calratec.imagefinder.R;
import com.calratec.imagefinder.resolver.GoogleSearchEngine;
import com.calratec.imagefinder.utils.CoroutinesAsyncTask;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.net.HttpURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class GoogleStorage extends BaseStorage {

    /**
     * CSS selector, read from resources, that finds the uploaded image's element on the redirect
     * page.
     */
    private final String uploadedImgSelector;

    public GoogleStorage(Context context) {
        super(context);
        setEngine(new GoogleSearchEngine(context));
        setName("Google");
        setUploadUrl(context.getString(R.string.google_upload_url));
        setUploadKey(context.getString(R.string.google_upload_key));

        this.uploadedImgSelector = context.getString(R.string.google_uploaded_img_selector);

        setProgressEnabled(false);
    }

    @Override
    public void uploadFile(File file) {
        Log.e("IMAGESEARCH", "Upload File");
        // A null file is reported at once and no analytics event is logged on this path.
        if (file == null) {
            getCallback().onError("File is NULL!");
            return;
        }

        // followRedirect(false) keeps the 302 reply, so its Location header can be read instead of
        // Ion fetching the target. The file is sent under the form field named by the upload key
        // resource.
        Ion.with(getContext())
                .load("POST", getUploadUrl())
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long uploaded, long total) {
                        // Percentage of bytes sent: 512 of 2048 gives 25. A total of zero throws
                        // ArithmeticException in this long division.
                        int progress = (int) (100 * uploaded / total);
                        getCallback().onProgress(progress);
                    }
                })
                .followRedirect(false)
                .setMultipartFile(getUploadKey(), file)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (getCallback() != null) {
                            try {
                                // A failed request is reported below with its own error.
                                if (e != null) throw e;
                                // Only a 302 (HTTP_MOVED_TEMP) counts as success; any other
                                // status, including 200 or 301, is reported as "Wrong HTTP
                                // header".
                                if (response.getHeaders().code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                    String uri = response.getHeaders().getHeaders().get("Location");

                                    if (uri != null) {
                                        // Fetching the page needs the network, so it runs as a
                                        // background task, and the callback fires later from
                                        // onPostExecute.
                                        new LinkScrapeTask().execute(uri);
                                    } else {
                                        resetNotification();
                                        getCallback().onError("Null Google link");
                                    }
                                } else {
                                    resetNotification();
                                    getCallback().onError("Wrong HTTP header");
                                }
                            } catch (Exception ex) {
                                resetNotification();
                                getCallback().onError(ex.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Loads the page at params[0] and returns the image link, or null when the fetch fails or no
     * element matches.
     */
    private final class LinkScrapeTask extends CoroutinesAsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String thumb = null;
            try {
                Document doc = Jsoup.connect(params[0]).get();

                Elements elements = doc.select(uploadedImgSelector);

                Element element = elements.first();

                if (element != null)
                    thumb = "https:" + element.attr("src");
            } catch (Exception e) {
                // A fetch or parse error is only printed, leaving thumb null for onPostExecute to
                // report.
                e.printStackTrace();
            }

            return thumb;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result covers both a failed fetch and a page with no match; both end as "Null
            // Link!".
            if (getCallback() != null)
                if (result != null) {
                    completeNotification();
                    getCallback().onLinkReady(result);
                } else {
                    resetNotification();
                    getCallback().onError("Null Link!");
                }
        }
    }

}
