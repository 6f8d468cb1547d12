/*
 * Shows one archive image at full size in a zoomable view and lets the menu's print item hand it
 * to another app. onCreate rewrites the incoming URL's zoom level, then LoadImage downloads and
 * decodes the image off the main thread into the bitmap field. print writes that bitmap as a JPEG
 * into a folder on external storage, removing earlier files first, and opens it through a
 * FileProvider URI with a view intent. Printing before the download finishes, or after it fails,
 * only shows an error toast.
 */
package com.garmeria.archive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import uk.co.senab.photoview.PhotoView;

public class MagnifyActivity extends AppCompatActivity{

    String imageUrl;
    /**
     * Set only by LoadImage; it stays null until the download finishes, or after it fails, and
     * print checks for that.
     */
    Bitmap bitmap;
    PhotoView photoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magnify);
        // Example: P?FName=N&ZoomLevel=1&BizCode=C&DomainName=D becomes
        // P?FName=N&&ZoomLevel=-1&BizCode=C&DomainName=D, because the first part still ends in an
        // ampersand.
        String url = getIntent().getStringExtra("url");
        // Rebuild the image URL with ZoomLevel=-1, in place of the zoom level between ZoomLevel= and BizCode=
        imageUrl = url.split("ZoomLevel=")[0] + "&ZoomLevel=-1&BizCode=" + url.split("BizCode=")[1];
        photoView = findViewById(R.id.photo_v_magnify);
        // THREAD_POOL_EXECUTOR lets this download run in parallel rather than wait behind other
        // AsyncTasks on the default serial executor.
        new LoadImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_archive, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.print) {
            print();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void print() {
        if (bitmap == null) {
            Toast.makeText(MagnifyActivity.this, "Image Error", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A fixed folder under the external storage root; each print empties it first, so
            // earlier prints are removed.
            String root = Environment.getExternalStorageDirectory() + "/SafaArchive";
            File parentDirectory = new File(root);
            if (!parentDirectory.exists()){
                if (!parentDirectory.mkdirs()){
                    Toast.makeText(MagnifyActivity.this, "Path Error", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Deletes each earlier file; a failed delete is only logged and does not stop the
            // print.
            for (File file : parentDirectory.listFiles()){
                if (!file.delete()){
                    Log.d("Archive", "Delete Error: " + file.getName());
                }
            }
            // A random name makes a clash unlikely, and the exists check covers the rare case.
            File file = new File(parentDirectory, UUID.randomUUID() + ".jpg");
            if (file.exists()){
                if (!file.delete()){
                    Toast.makeText(MagnifyActivity.this, "Duplicate Error", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // Compresses at JPEG quality 80 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(MagnifyActivity.this, "Save Error", Toast.LENGTH_SHORT).show();
                return;
            }
            String authority = getPackageName() + ".provider";
            // The authority must match a FileProvider declared as package name + ".provider" whose
            // paths cover this folder. Otherwise this throws, and the outer catch shows a toast.
            Uri uri = FileProvider.getUriForFile(this, authority, file);
            Intent openFile = new Intent(Intent.ACTION_VIEW);
            openFile.setDataAndType(uri, "image/*");
            // The viewer may read the URI, which also travels as an "output" extra.
            openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openFile.putExtra("output", uri);
            startActivity(openFile);
        } catch (Exception e){
            e.getMessage();
            Toast.makeText(MagnifyActivity.this, "Print Error", Toast.LENGTH_SHORT).show();
        }
    }

    private class LoadImage extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Any network or decode failure returns null, which leaves the view empty and
                // makes print show its error.
                InputStream inputStream = (InputStream) new URL(imageUrl).getContent();
                Bitmap image = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                return image;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Assigned even when null, so print sees the failed state.
            bitmap = image;
            if (bitmap != null){
                photoView.setImageBitmap(bitmap);
            }
        }
    }
}
