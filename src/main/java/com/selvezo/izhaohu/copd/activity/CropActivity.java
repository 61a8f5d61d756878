/*
 * Decodes the image at the Uri in CROP_IMG_URI at a reduced size and keeps the bitmap in a field
 * until confirm. On confirm it cuts the largest centred square and writes it to crop.jpg in the
 * cache directory. A failed decode finishes the screen at once.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked image as the centred square it will be cut to. Confirming writes that square
 * as a JPEG into the cache and returns its file Uri under the key it came in with.
 */
public class CropActivity extends HeaderActivity {

    /**
     * Key for both the incoming image Uri and the returned file Uri.
     */
    public static final String CROP_IMG_URI = "CROP_IMG_URI";
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setTitle(R.string.crop_img);
        bitmap = decode(getIntent().getParcelableExtra(CROP_IMG_URI));
        if (bitmap == null) {
            Toast(R.string.crop_img_failed);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.img)).setImageBitmap(bitmap);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the stream has to be opened a second
            // time for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // A portrait needs no more than about 1024 px, so big photos are read at a fraction.
            options.inSampleSize = 1;
            // Doubles the sample size only while the short side would stay at 1024 or more. For a
            // 4000×3000 photo: 3000/2 = 1500 passes, then 3000/4 = 750 stops, so inSampleSize is 2
            // and the decode is 2000×1500.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 1024) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap result = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void crop() {
        // For 2000×1500 the size is 1500, and the square starts at x = (2000 − 1500) / 2 = 250, y
        // = 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        // The fixed name means each crop overwrites the previous file.
        File file = new File(getCacheDir(), "crop.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast(R.string.crop_img_failed);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(CROP_IMG_URI, Uri.fromFile(file));
        setResult(RESULT_OK, intent);
        finish();
    }
}
