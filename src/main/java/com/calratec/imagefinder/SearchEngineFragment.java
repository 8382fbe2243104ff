/*
 * Shows a search page in a WebView and passes image long-press actions to the hosting activity.
 * The URL arrives through the arguments set by Factory.newInstance, is read in onCreate, and is
 * loaded in onCreateView after the WebView settings are applied and its cache and history are
 * cleared. onAttach requires the host to implement OnFragmentInteractionListener. A long press on
 * an image reports its URL through onImageLongPress and opens the image menu, and each chosen item
 * calls the matching listener method. The host can step back through pages with goBackIfPossible
 * and read the current address with getUrl, while a WebViewClient shows the progress bar during
 * page loads.
 */
package com.calratec.imagefinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.calratec.imagefinder.utils.LollipopFixedWebView;

import java.util.HashMap;
import java.util.Objects;

public final class SearchEngineFragment extends Fragment {

    private String url;
    private ProgressBar progressBar;
    private LollipopFixedWebView webView;
    /**
     * Set in onAttach and cleared in onDetach. Every callback checks it for null first.
     */
    private OnFragmentInteractionListener listener;

    /**
     * The three menu callbacks take no arguments. The image URL reaches the host only through
     * onImageLongPress, which is called while the menu is being built.
     */
    public interface OnFragmentInteractionListener {
        void onImageLongPress(String imageUrl);
        void onCopyLink();
        void onSaveImage();
        void onShareImage();
    }

    private HashMap viewCache;

    public static final class Factory {
        private Factory() {
        }

        /**
         * The URL is passed through arguments, not a field, so it survives fragment recreation and
         * is read back in onCreate.
         */
        public final SearchEngineFragment newInstance(String url) {
            SearchEngineFragment fragment = new SearchEngineFragment();
            Bundle args = new Bundle();
            args.putString("param1", url);
            fragment.setArguments(args);
            return fragment;
        }
    }
    /**
     * The single shared Factory. Its constructor is private, so this is the only instance.
     */
    public static final Factory factory = new Factory();

    public void clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Returns whether a step back was taken, so a caller can do its own handling on false. webView
     * is set only in onCreateView, so this must be called while the view exists.
     */
    public final boolean goBackIfPossible() {
        boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    public final String getUrl() {
        // WebView.getUrl returns null when no page has been loaded yet.
        return webView.getUrl();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
            return;
        }
        // Reached only when the host does not implement the listener, so attaching to such a host
        // fails at once.
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_image_copy_link:
                if (listener != null) {
                    listener.onCopyLink();
                }
                break;
            case R.id.context_image_save:
                if (listener != null) {
                    listener.onSaveImage();
                }
                break;
            case R.id.context_image_share:
                if (listener != null) {
                    listener.onShareImage();
                }
                break;
        }
        // Returns true for every item, including ids not handled above, so the selection is
        // consumed here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, so this fragment must be built through
        // Factory.newInstance.
        this.url = requireArguments().getString("param1");
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_search_engine, container, false);
        webView = fragment.findViewById(R.id.webView);
        this.progressBar = fragment.findViewById(R.id.progress);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // LOAD_CACHE_ELSE_NETWORK prefers cached resources, yet clearCache below empties the cache
        // first on each view creation.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // SCROLLBARS_OUTSIDE_OVERLAY draws scrollbars over the content at the edge without taking
        // layout space.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // Passing true also deletes the disk cache, so the first load fetches from the network
        // despite LOAD_CACHE_ELSE_NETWORK.
        webView.clearCache(true);
        // Clearing history before the first load means goBackIfPossible can never go back past the
        // initial URL.
        webView.clearHistory();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Both this and onPageFinished hide the bar. This callback can fire earlier, once
                // the new page's content is visible.
                SearchEngineFragment.this.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SearchEngineFragment.this.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SearchEngineFragment.this.progressBar.setVisibility(View.VISIBLE);
            }
        });
        // Throws if the arguments held no "param1" string.
        webView.loadUrl(Objects.requireNonNull(this.url));
        // Makes a long press on the WebView call onCreateContextMenu below.
        registerForContextMenu(webView);
        return fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Describes the element under the last touch. For the two image types, getExtra holds the
        // image URL.
        WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        // Only image hits get the image menu.
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            if (listener != null) {
                listener.onImageLongPress(result.getExtra());
            }
            Activity activity = requireActivity();
            activity.getMenuInflater().inflate(R.menu.context_image, menu);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes later menu events do nothing instead of reaching the
        // detached activity.
        this.listener = null;
    }
}
