/*
 * Lets the user crop the image stored as image.jpg in the app cache and saves the crop under that
 * same file name. Each time the activity resumes, LoadBitmapTask decodes the file off the main
 * thread and shows it in the crop view. Pressing OK takes the cropped bitmap from the view and
 * hands it to SaveBitmapTask. That task saves it through ImageSaver and then finishes with a
 * result code. Pressing Cancel finishes with RESULT_CANCELED. Both tasks show the progress bar
 * while they run.
 */
package com.calratec.imagefinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calratec.imagefinder.utils.AnalyticsTracker;
import com.calratec.imagefinder.utils.CoroutinesAsyncTask;
import com.calratec.imagefinder.utils.ImageSaver;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;

public final class CropActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressBar progressBar;
    private CropImageView cropImageView;
    /**
     * Set once in onCreate to the cache directory path plus image.jpg, and read by LoadBitmapTask
     * on every resume.
     */
    private String filePath;
    private AnalyticsTracker eventTracker;

    // Writes the cropped bitmap to the cache and reports success as the activity result.
    private final class SaveBitmapTask extends CoroutinesAsyncTask<Bitmap, Void, File> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public File doInBackground(Bitmap... arg) {
            Context context = getApplicationContext();
            // arg[0] is the single bitmap that cropAndSave passes in. The name matches the file
            // LoadBitmapTask decodes.
            return ImageSaver.saveBitmapToCache(context, "image.jpg", arg[0]);
        }
        @Override
        public void onPostExecute(File file) {
            super.onPostExecute(file);
            progressBar.setVisibility(View.GONE);
            // A null file means the save failed, so the caller gets RESULT_CANCELED; any saved file
            // gives RESULT_OK.
            setResult(file != null ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sends RESULT_CANCELED so the caller can tell a dismissal apart from a saved crop.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void cropAndSave() {
        Bitmap bitmap = cropImageView.getCroppedBitmap();
        // execute returns at once, so the activity stays open until the save finishes and
        // onPostExecute sets the result.
        new SaveBitmapTask().execute(bitmap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            cropAndSave();
        } else if (v.getId() == R.id.btnCancel) {
            finishWithCancel();
        }
    }

    // Decodes the cached image file and shows it in the crop view.
    private final class LoadBitmapTask extends CoroutinesAsyncTask<Void, Void, Bitmap> {
        /**
         * The activity passed from onResume, used only to build the failure toast.
         */
        private final Context context;
        private final String filePath;

        public LoadBitmapTask(Context context, String filePath) {
            this.context = context;
            this.filePath = filePath;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public Bitmap doInBackground(Void... arg0) {
            Bitmap bitmap;
            try {
                // decodeFile returns null when the file is missing or can't be decoded. The catch
                // turns thrown errors into null too, so every failure reaches onPostExecute the
                // same way.
                bitmap = BitmapFactory.decodeFile(filePath);
            } catch (Exception e) {
                bitmap = null;
            }
            return bitmap;
        }
        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                cropImageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(context, context.getString(R.string.crop_fail), Toast.LENGTH_SHORT).show();
                eventTracker.logError(AnalyticsTracker.AnalyticsError.bitmapCrop);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setSupportActionBar(findViewById(R.id.toolbar));
        progressBar = findViewById(R.id.progress);
        cropImageView = findViewById(R.id.cropImageView);
        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        filePath = new File(getCacheDir(), "image.jpg").getPath();
        eventTracker = new AnalyticsTracker(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate decodes the file again every time the activity
        // returns to the foreground. This also refills the view that onSaveInstanceState empties.
        new LoadBitmapTask(this, filePath).execute();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The image is dropped from the view before state is saved. onResume reloads it from the
        // file.
        cropImageView.setImageBitmap(null);
        super.onSaveInstanceState(outState);
    }
}
