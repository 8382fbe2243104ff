/*
 * Builds a search URL from the "url" intent extra through SearchEngine.Factory, loads it in a
 * WebView, and shows the progress bar from when a page starts until it is drawn or finished.
 * Long-pressing an image stores its address in imageUrl, and the image context menu then saves,
 * copies or shares that address; the options menu acts on the current page URL instead. Saving
 * needs write-storage permission: if it is missing, a request is made, and a grant re-runs the
 * save through onRequestPermissionsResult, while a denial shows a snackbar. Ads are loaded on
 * create with the stored purchase flag, the interstitial is shown on the final back press, and
 * each handled menu action is logged to analytics.
 */
package com.calratec.imagefinder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.calratec.imagefinder.resolver.SearchEngine
import com.calratec.imagefinder.utils.AdManager
import com.calratec.imagefinder.utils.AnalyticsTracker
import com.calratec.imagefinder.utils.ImageDownloader
import com.calratec.imagefinder.utils.LollipopFixedWebView
import com.google.android.material.snackbar.Snackbar

class BrowseActivity : AppCompatActivity() {

   private lateinit var webView: LollipopFixedWebView
   /**
    * Set only in onCreateContextMenu from the hit test; it stays set across the permission dialog,
    * so a save retried after a grant uses the image from the last long-press.
    */
   private var imageUrl: String? = null
   private lateinit var browseProgress: ProgressBar
   private lateinit var gInterstitialAd: com.google.android.gms.ads.InterstitialAd
   private lateinit var hInterstitialAd: com.huawei.hms.ads.InterstitialAd
   private lateinit var mAnalytics: AnalyticsTracker
   /**
    * Read once from default preferences under PREF_SKU_PURCHASED, default false, and passed to
    * every AdManager load call.
    */
   private var skuPurchased: Boolean = false

   companion object {
      /**
       * Identifies the storage request in onRequestPermissionsResult; results carrying other codes
       * are ignored there.
       */
      private const val REQUEST_EXTERNAL_STORAGE = 101
      private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
   }

   @SuppressLint("SetJavaScriptEnabled")
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_browse)
      skuPurchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_SKU_PURCHASED", false)

      // The caller must supply this extra; if it is missing, the !! throws and the screen never
      // opens.
      val query = intent.getStringExtra("url")!!
      val searchEngine = SearchEngine.Factory.create(this)
      val startPage = searchEngine.buildSearchUrl(query)


      setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
      supportActionBar?.setDisplayHomeAsUpEnabled(true)
      browseProgress = findViewById(R.id.progress)
      webView = findViewById(R.id.webView)
      gInterstitialAd = com.google.android.gms.ads.InterstitialAd(this)
      hInterstitialAd = com.huawei.hms.ads.InterstitialAd(this)

      val webSettings = webView.settings
      webSettings.javaScriptEnabled = true
      webSettings.loadWithOverviewMode = true
      webSettings.useWideViewPort = true
      webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
      webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
      webView.isScrollbarFadingEnabled = false
      // With LOAD_CACHE_ELSE_NETWORK set above, emptying the cache first makes the initial search
      // load come from the network rather than from stale entries.
      webView.clearCache(true)
      webView.clearHistory()

      // Both onPageCommitVisible and onPageFinished hide the bar, so it disappears at whichever
      // comes first; onPageStarted shows it again for each new navigation.
      webView.webViewClient = object : WebViewClient() {
         override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            browseProgress.visibility = View.INVISIBLE
         }

         override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            browseProgress.visibility = View.INVISIBLE
         }

         override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            browseProgress.visibility = View.VISIBLE
         }
      }

      // A null search URL from buildSearchUrl throws here.
      webView.loadUrl(startPage!!)
      // Without this registration, a long-press on the page would never reach onCreateContextMenu.
      registerForContextMenu(webView)

      AdManager.companion.loadBanner(this, skuPurchased)
      AdManager.companion.loadInterstitial(this, skuPurchased, gInterstitialAd, hInterstitialAd)
      mAnalytics = AnalyticsTracker(this)
   }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
      val inflater = menuInflater
      inflater.inflate(R.menu.menu_browse, menu)
      return true
   }

   /**
    * Back steps through WebView history first; only once no history is left is the interstitial
    * shown and the activity closed.
    */
   override fun onBackPressed() {
      if (webView.canGoBack()) {
         webView.goBack()
      } else {
         AdManager.companion.showInterstitial(this, gInterstitialAd, hInterstitialAd)
         super.onBackPressed()
      }
   }

   /**
    * Each handled branch assigns category and action, which are logged once after the when;
    * branches that return early, such as home or sharing with no page, log nothing.
    */
   override fun onOptionsItemSelected(item: MenuItem): Boolean {
      val category: String
      val action: String

      when (item.itemId) {
         R.id.action_share_url -> {
            // With no page yet there is no link to share.
            if (webView.url == null) return true
            category = AnalyticsTracker.AnalyticsAction.browserAction
            action = "SHARE_IMAGE_LINK"
            // trimIndent drops the blank first and last lines and the common five-space indent, so
            // the text becomes the URL, an empty line, then result_text and app_url on their own
            // lines.
            val text = "\n     ${webView.url}" +
                    "\n\n     ${resources.getString(R.string.result_text)}" +
                    "\n     ${resources.getString(R.string.app_url)}" +
                    "\n     "
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Text")
            intent.putExtra(Intent.EXTRA_TEXT, text.trimIndent())
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, resources.getString(R.string.share_result_title)))
         }
         R.id.action_copy_url -> {
            category = AnalyticsTracker.AnalyticsAction.browserAction
            action = "COPY_PAGE_LINK"
            // If the page URL is null, copyToClipboard copies nothing and shows no snackbar, but
            // the action is still logged.
            copyToClipboard("PAGE_LINK", webView.url, resources.getString(R.string.page_url_copied))
         }
         R.id.action_open_browser -> {
            val toOpen = webView.url
            if(toOpen != null) {
               val uri = Uri.parse(toOpen)
               if (uri != null) {
                  val browse = Intent(Intent.ACTION_VIEW, uri)
                  startActivity(browse)
                  category = AnalyticsTracker.AnalyticsAction.browserAction
                  action = "OPEN_IN_BROWSER"
               } else return true
            } else {
               // A null page URL opens nothing and logs BROWSER_NULL_URI under the error label
               // instead.
               category = AnalyticsTracker.AnalyticsAction.instance.errorLabel
               action = "BROWSER_NULL_URI"
            }
         }
         android.R.id.home -> {
            finish()
            return true
         }
         else -> return super.onOptionsItemSelected(item)
      }
      mAnalytics.logContentSelection(category, action)
      return true
   }

   override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
      super.onCreateContextMenu(menu, v, menuInfo)
      // The hit test describes the element under the last touch; only image or image-anchor
      // results with a non-null extra add the image items, so long-presses elsewhere add nothing.
      val result = webView.hitTestResult
      when (result.type) {
         WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
            imageUrl = result.extra
            if (imageUrl != null) {
               val inflater = menuInflater
               inflater.inflate(R.menu.context_image, menu)
            }
         }
         else -> {
            Log.d("IMAGESEARCH", "hitTestResult Extra:" + result.extra)
         }
      }
   }

   /**
    * Unrecognized items return true without logging, the same as the options menu does for its
    * early exits.
    */
   override fun onContextItemSelected(item: MenuItem): Boolean {
      val category: String
      val action: String
      when (item.itemId) {
         R.id.context_image_save -> {
            category = AnalyticsTracker.AnalyticsAction.browserAction
            action = "SAVE_IMAGE"
            saveImage()
         }
         R.id.context_image_copy_link -> {
            category = AnalyticsTracker.AnalyticsAction.browserAction
            action = "COPY_IMAGE_LINK"
            val url = imageUrl
            val imageUrlCopied = resources.getString(R.string.image_url_copied)
            copyToClipboard("IMAGE_LINK", url, imageUrlCopied)
         }
         R.id.context_image_share -> {
            category = AnalyticsTracker.AnalyticsAction.browserAction
            action = "SHARE_IMAGE"
            shareImage()
         }
         else -> return true
      }
      mAnalytics.logContentSelection(category, action)
      return true
   }

   private fun copyToClipboard(label: String, url: String?, toastText: String) {
      val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // A null url skips both the clip and the snackbar.
      url?.let {
         val clip = ClipData.newPlainText(label, url)
         clipboard.setPrimaryClip(clip)
         Snackbar.make(webView, toastText, Snackbar.LENGTH_SHORT).show()
      }
   }

   override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      if (requestCode == REQUEST_EXTERNAL_STORAGE) {
         // Only one permission is ever requested, so the first result decides it; an empty array,
         // as when the dialog is interrupted, counts as a denial.
         if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            onStoragePermissionGranted() } else {
            showPermissionDeniedSnackbar()
            }
         }
      }

//Photo options
   private fun saveImage() {
      // With permission, the download starts at once; otherwise the request is made, and its grant
      // calls back here through onStoragePermissionGranted.
      if (hasStoragePermission()) {
         val downloader = ImageDownloader(this)
         downloader.saveImage(imageUrl)
      } else {
         requestPermissions()
      }
   }

   /**
    * Sharing goes straight to the downloader with no permission check and hands it the progress
    * bar.
    */
   private fun shareImage() {
      val downloader = ImageDownloader(this)
      downloader.downloadImage(imageUrl, browseProgress)
   }

//Storage Permission
   private fun onStoragePermissionGranted() { saveImage() }

   private fun hasStoragePermission(): Boolean = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                                                                == PackageManager.PERMISSION_GRANTED)

   private fun requestStoragePermission(activity: Activity) { ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_EXTERNAL_STORAGE) }

   private fun requestPermissions() { requestStoragePermission(this) }

   private fun showPermissionDeniedSnackbar() {
      // When no rationale is due after a denial, asking again would not show a dialog, so the
      // snackbar sends the user to this app's settings page instead.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         Snackbar.make(webView, getString(R.string.permission_permanent_denied), Snackbar.LENGTH_INDEFINITE)
            .setAction(android.R.string.ok) {
               val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
               // The package: scheme selects this app's own details screen.
               intent.data = Uri.parse("package:$packageName")
               startActivity(intent)
            }.show()
      } else {
         // A rationale being due means the dialog can still appear, so this branch offers to
         // request again.
         showPermissionErrorSnackbar() }
   }

   private fun showPermissionErrorSnackbar() {
      Snackbar.make(webView, getString(R.string.permission_error), Snackbar.LENGTH_INDEFINITE)
         .setAction(android.R.string.ok) {
            // Re-requesting uses the same code, so the result returns to
            // onRequestPermissionsResult and a grant retries the save.
            requestStoragePermission(this) }
         .show()
   }
}
