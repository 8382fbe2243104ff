/*
 * Shows one incoming search URL in three tabs, each a SearchEngineFragment whose address is that
 * URL rewritten for Google, Yandex or Bing. onCreate reads the "url" extra, and the pager adapter
 * builds each tab's fragment lazily from it. The adapter records every created fragment by
 * position, so menu actions and Back can reach the visible one. Fragment callbacks store the
 * long-pressed image URL, which the later copy, share and save actions read. Saving is gated on
 * write-storage permission; the permission result either retries the save or shows a snackbar.
 */
package com.calratec.imagefinder

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.calratec.imagefinder.resolver.BingSearchEngine
import com.calratec.imagefinder.resolver.GoogleSearchEngine
import com.calratec.imagefinder.resolver.SearchEngine
import com.calratec.imagefinder.resolver.TinEyeSearchEngine
import com.calratec.imagefinder.resolver.YandexSearchEngine
import com.calratec.imagefinder.utils.AdManager
import com.calratec.imagefinder.utils.AnalyticsTracker
import com.calratec.imagefinder.utils.ImageDownloader
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

class MultiBrowseActivity : AppCompatActivity(), SearchEngineFragment.OnFragmentInteractionListener {

    /**
     * Set only by onImageLongPress and read by the copy, share and save actions, so those act on
     * the most recently long-pressed image, or on null before any long press.
     */
    private var imageUrl: String? = null
    /**
     * Taken from the "url" intent extra in onCreate; getItem dereferences it with !!, so each tab
     * needs it to be non-null.
     */
    private var searchUrl: String? = null
    private lateinit var progressBar: ProgressBar
    private var skuPurchased: Boolean = false
    private lateinit var googleInterstitialAd: InterstitialAd
    private lateinit var huaweiInterstitialAd: com.huawei.hms.ads.InterstitialAd
    private lateinit var analytics: AnalyticsTracker
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    /**
     * Maps the engine built by SearchEngine.Factory to a tab index. TinEye maps to 3, which has no
     * tab because there are only three pages (0 to 2); getTabAt then returns null and the safe
     * call in selectCurrentTab selects nothing.
     */
    private val currentEngine: Int
        get() {
            val engine = SearchEngine.Factory.create(this)
            return when (engine) {
                is GoogleSearchEngine -> 0
                is YandexSearchEngine -> 1
                is BingSearchEngine -> 2
                is TinEyeSearchEngine -> 3
                else -> 0
            }
        }

    /**
     * Unlike onSaveImage, this path checks no storage permission and passes the progress bar to
     * the downloader.
     */
    override fun onShareImage() {
        startDownloadWithProgress()
    }

    override fun onImageLongPress(imageUrl: String?) {
        this.imageUrl = imageUrl
    }

    override fun onSaveImage() {
        startDownload()
    }

    override fun onCopyLink() {
        copyToClipboard("IMAGE_LINK", imageUrl, resources.getString(R.string.image_url_copied))
    }

    override fun onBackPressed() {
        // Only the fragment on the visible page is asked to go back. The ad is shown and the
        // activity closed only when that fragment reports it cannot go back.
        val fragment = sectionsPagerAdapter.getRegisteredFragment(viewPager.currentItem) as SearchEngineFragment
        if (!fragment.goBackIfPossible()) {
            AdManager.companion.showInterstitial(this, googleInterstitialAd, huaweiInterstitialAd)
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_multi_browse)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container)
        viewPager.adapter = sectionsPagerAdapter

        tabLayout = findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)

        // Tabs are created by setupWithViewPager just above, so this must follow it. Any failure
        // here only loses the icons and is printed rather than thrown.
        try {
            tabLayout.getTabAt(0)!!.setIcon(R.mipmap.google_logo)
            tabLayout.getTabAt(1)!!.setIcon(R.mipmap.yandex_logo)
            tabLayout.getTabAt(2)!!.setIcon(R.mipmap.bing_logo)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Opens on the tab of the configured engine rather than always on the first tab.
        selectCurrentTab()

        progressBar = findViewById<ProgressBar>(R.id.progress)

        googleInterstitialAd = InterstitialAd(this)
        huaweiInterstitialAd = com.huawei.hms.ads.InterstitialAd(this)

        searchUrl = intent.getStringExtra("url")

        // The stored purchase flag is passed to both ad loaders; it defaults to false when the
        // preference has never been written.
        skuPurchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_SKU_PURCHASED", false)
        AdManager.companion.loadBanner(this, skuPurchased)
        AdManager.companion.loadInterstitial(this, skuPurchased, googleInterstitialAd, huaweiInterstitialAd)

        analytics = AnalyticsTracker(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_browse, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        // This lookup runs for every id other than home, including ids that fall through to super
        // at the end.
        val fragment = sectionsPagerAdapter.getRegisteredFragment(viewPager.currentItem) as SearchEngineFragment
        val url = fragment.url

        if (id == R.id.action_open_browser) {
            if (url != null) {
                // Open the page url with an external browser
                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Starting the activity can fail, for example when no app handles the URL; that
                // failure is swallowed and nothing is shown to the user.
                try {
                    startActivity(myIntent)
                } catch (e: Exception) {
                }

            } else {
                analytics.logError(AnalyticsTracker.AnalyticsError.browserNullUrl)
            }
            return true
        } else if (id == R.id.action_copy_url) {
            // When the page has no URL yet, copyToClipboard does nothing and shows no message.
            copyToClipboard("PAGE_LINK", url, resources.getString(R.string.page_url_copied))
            return true
        } else if (id == R.id.action_share_url) {
            // With no page yet there is no link to share.
            if (url == null) return true
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Subject Text"
            )
            // trimIndent drops the first and last blank lines and the common indent of five
            // spaces, so the text becomes the URL, an empty line, the result text and then the app
            // URL, each on its own line.
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                """
     $url

     ${resources.getString(R.string.result_text)}
     ${resources.getString(R.string.app_url)}
    """.trimIndent()
            )
            sendIntent.type = "text/plain"
            startActivity(
                Intent.createChooser(
                    sendIntent, resources
                        .getString(R.string.share_result_title)
                )
            )
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Only the first result is checked, which matches STORAGE_PERMISSIONS holding a single
            // permission.
            REQUEST_STORAGE_PERMISSIONS -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Success, retry download operation
                retryDownload()
            } else {
                // Permission denied
                onStoragePermissionDenied()
            }
        }
    }

    private fun selectCurrentTab() {
        val tabIndex = currentEngine
        val tab = tabLayout.getTabAt(tabIndex)
        tab?.select()
    }

    /**
     * A null text is ignored without feedback; the snackbar confirms only an actual copy.
     */
    private fun copyToClipboard(label: String, text: String?, message: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (text != null) {
            val clip = ClipData.newPlainText(label, text)
            clipboard.setPrimaryClip(clip)
            Snackbar.make(tabLayout, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun startDownloadWithProgress() {
        val imageDownloader = ImageDownloader(this)
        imageDownloader.downloadImage(imageUrl, progressBar)
    }

    /**
     * Saving runs immediately only when permission is already held. Otherwise it waits for
     * onRequestPermissionsResult, which calls back here through retryDownload.
     */
    private fun startDownload() {
        // See if we've been already granted permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Yes, start the download
            val imageDownloader = ImageDownloader(this)
            imageDownloader.saveImage(imageUrl)
        } else {
            // No, request permissions - the result is handled in [onRequestPermissionsResult]
            requestStoragePermission()
        }
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(
            this,
            STORAGE_PERMISSIONS,
            REQUEST_STORAGE_PERMISSIONS
        )
    }

    private fun onStoragePermissionDenied() {
        // Right after a denial this is false when the system will not show the dialog again, so
        // re-requesting would be pointless and the user is sent to settings instead.
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (!showRationale) {
            // The permission dialog will no longer be shown, so point the user to the app settings
            val snackbarText = getString(R.string.permission_permanent_denied)
            // LENGTH_INDEFINITE keeps the message up until the user acts on it or it is dismissed.
            val snackbar = Snackbar.make(viewPager, snackbarText, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(getString(android.R.string.ok)) {
                // Open settings for permission approval
                startActivity(
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:$packageName"))
                )
            }
            snackbar.show()
        } else {
            showPermissionErrorSnackbar()
        }

    }

    private fun retryDownload() {
        // Goes back through startDownload, so permission is checked again before saving.
        startDownload()
    }

    private fun showPermissionErrorSnackbar() {
        val snackbarText = getString(R.string.permission_error)
        val snackbar = Snackbar.make(viewPager, snackbarText, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(getString(android.R.string.ok)) {
            // Pressing OK starts another request round, so the cycle can repeat until the
            // permission is granted or permanently denied.
            requestStoragePermission()
        }
        snackbar.show()
    }

    /**
     * With this behavior, only the fragment on the current page reaches the resumed state; its
     * neighbours stay started.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Holds the fragment for each position between instantiateItem and destroyItem.
         * getRegisteredFragment therefore only finds pages that are currently attached.
         */
        private val registeredFragments = SparseArray<Fragment>()

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            registeredFragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        /**
         * Called only when the fragment manager has no fragment for the position yet. Each page
         * receives its engine's URL at creation time, so a later change to searchUrl does not
         * reach pages that already exist.
         */
        override fun getItem(position: Int): Fragment {
            val searchEngine: SearchEngine

            when (position) {
                1 -> searchEngine = YandexSearchEngine(this@MultiBrowseActivity)
                2 -> searchEngine = BingSearchEngine(this@MultiBrowseActivity)
                0 -> {
                    searchEngine = GoogleSearchEngine(this@MultiBrowseActivity) }
                else -> searchEngine = GoogleSearchEngine(this@MultiBrowseActivity)
            }

            return SearchEngineFragment.factory.newInstance(searchEngine.buildSearchUrl(searchUrl!!))
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The superclass may return an existing fragment rather than a new one, and that
            // fragment is what gets registered.
            val fragment = super.instantiateItem(container, position) as Fragment
            registeredFragments.put(position, fragment)
            return fragment
        }

        override fun getCount(): Int {
            // Must stay in line with the three icons set in onCreate and with the engine indices
            // used by currentEngine.
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Null titles leave the tabs showing only the engine icons set in onCreate.
            return null
        }

        fun getRegisteredFragment(position: Int): Fragment {
            return registeredFragments.get(position)
        }
    }

    companion object {
        /**
         * Any result with a different request code is ignored by the when in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_STORAGE_PERMISSIONS = 102
        private val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
