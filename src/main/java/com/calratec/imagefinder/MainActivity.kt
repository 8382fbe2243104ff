/*
 * Runs the app's main flow: the pick button opens the system picker for images, and a picked image
 * is decoded and written to the cache as IMAGE_FILE. A successful write starts CropActivity for a
 * result; a failed one shows a toast and logs an analytics error. A good crop result uploads the
 * same cache file through the storage that the preferences pick, created with this activity as its
 * StorageCallback. Upload progress moves the progress bar, errors show a Snackbar, and the
 * finished link opens one of the two result screens.
 */
package com.calratec.imagefinder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.calratec.imagefinder.storage.BaseStorage
import com.calratec.imagefinder.storage.StorageCallback
import com.calratec.imagefinder.utils.AnalyticsTracker
import com.calratec.imagefinder.utils.ImageDownloader
import com.calratec.imagefinder.utils.ImageSaver
import com.google.android.material.snackbar.Snackbar
import java.io.File

/**
 * Picks an image, has CropActivity crop it, uploads the crop and opens the results for its link.
 */
class MainActivity : AppCompatActivity(), StorageCallback {

    /**
     * Set in onCreate; it is also the anchor view for the error Snackbar in onError.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var analytics: AnalyticsTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        progressBar = findViewById(R.id.progress)
        analytics = AnalyticsTracker(this)
        ImageDownloader.createNotificationChannel(this)

        findViewById<Button>(R.id.btnPick).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_PICK_IMAGE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, PreferencesActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or crop does nothing.
        if (resultCode != Activity.RESULT_OK) return

        // Both the picker's and CropActivity's results arrive here, told apart by the request code
        // each was started with.
        when (requestCode) {
            REQUEST_PICK_IMAGE -> {
                // CropActivity reads the image from this cache file.
                val bitmap = ImageSaver.loadBitmap(this, data?.data)
                // A null return, as for a picked file that is missing, stops the flow here, so
                // CropActivity never starts without a cache image.
                if (ImageSaver.saveBitmapToCache(this, IMAGE_FILE, bitmap) != null) {
                    // No extras are passed: CropActivity reads IMAGE_FILE from cacheDir and writes
                    // the crop back to that file.
                    startActivityForResult(Intent(this, CropActivity::class.java), REQUEST_CROP_IMAGE)
                } else {
                    Toast.makeText(this, R.string.image_not_readable, Toast.LENGTH_SHORT).show()
                    analytics.logError(AnalyticsTracker.AnalyticsError.imageNotReadable)
                }
            }
            REQUEST_CROP_IMAGE -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                // By now the cache file holds the crop; the link arrives later through
                // onLinkReady.
                BaseStorage.Factory.create(this, preferences).uploadFile(File(cacheDir, IMAGE_FILE))
            }
        }
    }

    override fun onProgress(progress: Int) {
        progressBar.progress = progress
    }

    override fun onLinkReady(link: String) {
        // Unset means true, so a fresh install opens MultiBrowseActivity.
        val multiEngines = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("multi_engines", true)
        val results = if (multiEngines) MultiBrowseActivity::class.java else BrowseActivity::class.java
        // Both result screens read the link from the "url" extra.
        startActivity(Intent(this, results).putExtra("url", link))
    }

    override fun onError(error: String?) {
        // A null message shows an empty Snackbar instead of failing.
        Snackbar.make(progressBar, error.orEmpty(), Snackbar.LENGTH_LONG).show()
    }

    companion object {
        private const val REQUEST_PICK_IMAGE = 1
        private const val REQUEST_CROP_IMAGE = 2
        /**
         * One file name is shared by picking, cropping and uploading, in that order.
         */
        private const val IMAGE_FILE = "image.jpg"
    }
}
