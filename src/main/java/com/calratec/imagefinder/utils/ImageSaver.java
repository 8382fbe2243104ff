/*
 * Decodes images from content URIs at a size that fits the screen, and writes bitmaps to the app
 * cache as JPEG. loadBitmap first calls computeSampleSize, which decodes only the bounds, then
 * clears inJustDecodeBounds and decodes the real stream with the chosen inSampleSize. Both public
 * methods return null instead of throwing when the input is null or I/O fails. The singleton has
 * no state; it exists to reach the private helper.
 */
package com.calratec.imagefinder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ImageSaver
{
    public static final ImageSaver instance;
    
    static {
        instance = new ImageSaver();
    }

    private ImageSaver() {}
    
    /**
     * Returns null for a null uri, a stream that cannot be opened, or data that cannot be decoded.
     */
    public static final Bitmap loadBitmap(final Context context, final Uri uri) {
        Bitmap bitmap;
        if (uri == null) {
            bitmap = null;
        }
        else {
            final Resources resources = context.getResources();
            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            ImageSaver.instance.computeSampleSize(context, uri, displayMetrics, options);
            bitmap = null;
            // This must be reset after the bounds pass; otherwise decodeStream would return no
            // pixels.
            options.inJustDecodeBounds = false;
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(inputStream, null, options);
            }
            catch (Exception ex) {
                return bitmap;
            }
        }
        return bitmap;
    }
    
    /**
     * Any file of the same name in the cache directory is overwritten, not appended. The JPEG is
     * compressed at quality 50 in memory before writing. Returns null for a null bitmap or a
     * failed write.
     */
    public static final File saveBitmapToCache(final Context context, final String pathname, Bitmap bitmap) {
        File file;
        if (bitmap == null) {
            file = null;
        }
        else {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            final byte[] bytes = byteArrayOutputStream.toByteArray();
            final File cacheFile = new File(context.getCacheDir(), pathname);
            try (FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false)) {
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
                file = cacheFile;
            }
            catch (Exception ex) {
                file = null;
            }
        }
        return file;
    }
    
    // Reads the image bounds and picks a power-of-two sample size so the decoded bitmap fits the screen
    private final void computeSampleSize(final Context context, final Uri uri, final DisplayMetrics displayMetrics, final BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        final ContentResolver contentResolver = context.getContentResolver();
        // If the descriptor cannot be opened or decoding fails, options keeps whatever bounds and
        // sample size it already had.
        try {
            final ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            if (openFileDescriptor != null) {
                BitmapFactory.decodeFileDescriptor(openFileDescriptor.getFileDescriptor(), null, options);
                openFileDescriptor.close();
            }
            // An image that fits the screen in both dimensions is decoded at full size.
            if (options.outHeight <= displayMetrics.heightPixels && options.outWidth <= displayMetrics.widthPixels) {
                options.inSampleSize = 1;
            }
            else {
                final int halfHeight = options.outHeight / 2;
                final int halfWidth = options.outWidth / 2;
                int inSampleSize = 1;
                int sampleSizeRaised = 0;
                while (true) {
                    // Doubling stops as soon as either halved dimension fits. Example: a
                    // 16000x12000 image on a 1080x1920 screen gives halves 8000 and 6000. At 1 and
                    // 2 neither fits (3000 > 1920), and at 4 the height gives 1500 <= 1920, so
                    // inSampleSize is 4.
                    if (halfHeight / inSampleSize <= displayMetrics.heightPixels || halfWidth / inSampleSize <= displayMetrics.widthPixels) {
                        break;
                    }
                    inSampleSize *= 2;
                    sampleSizeRaised = 1;
                }
                // The image is known to exceed the screen here, so it is still halved when the
                // first check already passes.
                if (sampleSizeRaised == 0) {
                    inSampleSize = 2;
                }
                options.inSampleSize = inSampleSize;
            }
        }
        catch (Exception ex) {}
    }
}
