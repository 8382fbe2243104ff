/*
 * Saves or shares images given either as a network URL or as an inline data: URI. saveImage sends
 * data: URIs to a MediaStore insert under the Pictures folder, followed by a completion
 * notification, and sends other URIs to the system DownloadManager for the public Downloads
 * folder. downloadImage instead writes the image into the app's private ion folder, decoding
 * inline data locally or fetching it with Ion while a progress bar is shown, then fires an
 * ACTION_SEND intent for the file through StreamProvider. On API 26 and later, the channel from
 * createNotificationChannel must exist before the gallery path posts its notification.
 */
package com.calratec.imagefinder.utils

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri
import com.calratec.imagefinder.R
import com.commonsware.cwac.provider.StreamProvider
import com.koushikdutta.ion.Ion
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the activity as its Context, so startActivity in shareFile launches from an activity and
 * needs no new-task flag.
 */
class ImageDownloader(activity: Activity) {

    private val downloadManager: DownloadManager =
        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val context: Context = activity


    /**
     * Hands the transfer to DownloadManager, which carries it out on its own. Returns the id from
     * enqueue, or -1 when imageUri is null, in which case nothing is queued. The system
     * notification stays visible after completion.
     */
    private fun enqueueDownload(
        downloadManager: DownloadManager,
        imageUri: Uri?,
        fileName: String
    ): Long {
        if (imageUri != null) {
            Log.d("IMAGESEARCH", "imageUri: $imageUri")
            val request = DownloadManager.Request(imageUri)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setTitle(context.getString(R.string.app_name))
            request.setDescription(context.getString(R.string.downloading))
            request.setMimeType("image/*")
            return downloadManager.enqueue(request)
        }
        return -1
    }

    /**
     * Both branches write to filesDir/ion/fileName, so a later call with the same name overwrites
     * the earlier file. Sharing starts only after the file has been written.
     */
    private fun downloadToFile(imageUrl: String, fileName: String, browseProgress: ProgressBar) {
        val cache = File(context.filesDir, "ion")
        val file = File(cache, fileName)

        // Inline data is decoded here on the calling thread. Any failure while decoding or sharing
        // is printed and the share is skipped.
        if (imageUrl.startsWith("data:")) {
            try {
                cache.mkdir()
                decodeBase64ToFile(imageUrl, file)
                shareFile(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            browseProgress.visibility = View.VISIBLE
            Ion.with(context)
                .load(imageUrl)
                .progressBar(browseProgress)
                .write(file)
                .setCallback { e, result ->
                    browseProgress.visibility = View.GONE
                    if (result != null) {
                        shareFile(result)
                    } else {
                        e.printStackTrace()
                    }
                }
        }

    }

    private fun decodeBase64ToFile(imageBase64: String, file: File) {
        // Everything after the first comma is the payload, as in data:image/png;base64,<payload>.
        // With no comma, indexOf gives -1, so the offset is 0 and the whole string is decoded.
        val postCommaIndex = imageBase64.indexOf(",") + 1
        val imgString = imageBase64.substring(postCommaIndex)
        val decodedString = Base64.decode(imgString, Base64.DEFAULT)
        // A payload that is no image throws to the caller, which then shares nothing.
        val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            ?: throw IllegalArgumentException("Not an image")
        try {
            // use closes the stream even when compress or flush throws.
            FileOutputStream(file).use { out ->
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    out
                )
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveBase64ToGallery(imageBase64: String?) {
        if (imageBase64 == null) return

        // Builds a display name of the form IMG_yyyyMMdd_hhmmss.jpg from the current time.
        val sdf = SimpleDateFormat("yyyyMMdd_hhmmss", Locale.US)
        val currentDateTime = sdf.format(Date())
        val fileNameToSave = "IMG_$currentDateTime.jpg"

        val base64Encoded = imageBase64.substring(imageBase64.indexOf(",") + 1)
        // A payload that is no base64 or no image saves nothing, so no gallery entry is left pending.
        val bytes = try { Base64.decode(base64Encoded, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return

        val contentResolver: ContentResolver = context.applicationContext.contentResolver
        // The row is inserted with IS_PENDING set to 1, which hides it from other apps until the
        // bytes are written. RELATIVE_PATH places the image in Pictures/<app name>. Both columns
        // belong to the MediaStore API from Android 10 on.
        val uri: Uri? = contentResolver.insert(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileNameToSave)

                val file = File(
                    Environment.DIRECTORY_PICTURES,
                    context.getString(R.string.app_name)
                )
                put(MediaStore.MediaColumns.RELATIVE_PATH, file.path)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        )
        // A null uri means the insert failed; then nothing is written and no notification is
        // posted.
        if (uri != null) {


            contentResolver.openOutputStream(uri, "w").use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }

            // Clearing IS_PENDING only after the stream is closed publishes the finished image to
            // the gallery.
            contentResolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
                },
                null, null
            )

            showDownloadNotification(uri)
        }
    }

    private fun shareFile(file: File) {
        // StreamProvider turns the private file into a content URI under this authority. The
        // read-permission flag lets the receiving app open that URI.
        val uri =
            StreamProvider.getUriForFile("com.calratec.imagefinder", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/*"
        context.startActivity(intent)
    }

    private fun showDownloadNotification(uri: Uri) {

        // Tapping the notification opens the saved image with ACTION_VIEW, and setAutoCancel
        // removes the notification on tap.
        val notificationIntent = Intent(Intent.ACTION_VIEW, uri)
        val intent =
            PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                0
            )

        val notificationBuilder =
            NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
        notificationBuilder
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.download_channel_description))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(intent)
            .setAutoCancel(true)
        // The fixed id 0 means each new download notification replaces the one before it.
        NotificationManagerCompat.from(context).notify(0, notificationBuilder.build())
    }

    fun saveImage(imageUri: String?) {
        if (imageUri == null) {
            return
        }

        // data: URIs never reach DownloadManager; they are decoded and stored through MediaStore
        // instead.
        if (imageUri.startsWith("data:")) {
            saveBase64ToGallery(imageUri)
            return
        }

        // Exceptions from parsing or enqueuing are printed and swallowed, so the caller gets no
        // signal of failure.
        try {
            val uri = imageUri.toUri()

            // A URL ending in /cat.png is saved as cat.png. A URL with no path has a null last
            // segment and falls back to a timestamp name of the form yyyyMMddhhmmss.
            val fileName =
                uri.lastPathSegment ?: SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(Date())

            enqueueDownload(downloadManager, imageUri.toUri(), fileName)

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun downloadImage(imageUri: String?, browseProgress: ProgressBar) {
        if (imageUri == null) {
            return
        }
        // Only the extension comes from the URL: a URL ending in cat.png gives image.png, and one
        // with no extension MimeTypeMap recognizes gives image.jpg.
        var ext = MimeTypeMap.getFileExtensionFromUrl(imageUri)
        ext = if (ext != null && ext.isNotEmpty()) "image.$ext" else "image.jpg"

        downloadToFile(imageUri, ext, browseProgress)
    }


    companion object {
        private const val DOWNLOAD_CHANNEL_ID = "SBY_DOWNLOAD"

        /**
         * On API 26 and later, showDownloadNotification posts to DOWNLOAD_CHANNEL_ID, so this must
         * run first or the notification is not shown. Below API 26 it does nothing.
         */
        fun createNotificationChannel(context: Context) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: CharSequence = context.getString(R.string.download_channel_name)
                val description: String =
                    context.getString(R.string.download_channel_description)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel =
                    NotificationChannel(DOWNLOAD_CHANNEL_ID, name, importance)
                channel.setDescription(description)
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
