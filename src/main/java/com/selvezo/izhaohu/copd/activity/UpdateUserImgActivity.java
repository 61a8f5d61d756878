/*
 * Lets the user replace their profile picture: a tap on the root view checks storage permission,
 * opens a picker, passes the picked Uri to CropActivity, then uploads the cropped file as a
 * multipart form and redraws the circular portrait. Both request codes route onActivityResult back
 * to the right step. A successful upload sets `successful` and stores a new
 * KEY_USER_HEADER_IMAGE_FLAG in Prefs. That flag is the Glide signature, so changing it forces a
 * fresh load instead of the cached image, and `successful` makes leaving the screen report
 * RESULT_OK to the caller.
 */
package com.selvezo.izhaohu.copd.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.LogUtil;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;
import com.selvezo.izhaohu.copd.view.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpdateUserImgActivity extends HeaderActivity implements View.OnClickListener {

    private ImageView img;
    private LoadingDialog loading;

    /**
     * Also used as the permission request code given to checkPermission in onClick.
     */
    private final int REQUEST_CHOOSE_PHOTO = 1000;
    private final int REQUEST_CROP_PHOTO = 1001;

    /**
     * Set only on the UI thread after a successful upload response; onGoBack and onKeyDown read it
     * to decide whether the caller gets RESULT_OK.
     */
    private boolean successful;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_img);
        setTitle(getString(R.string.header_img_update));
        img = findViewById(R.id.img);
        loading = new LoadingDialog(this).setCancelable(false);
        findViewById(R.id.root).setOnClickListener(this);
        updateHeadPortrait();
    }


    /**
     * A missing gender defaults to "F" and a missing user id to 0 before the portrait is
     * requested.
     */
    private void updateHeadPortrait() {
        String gender = Prefs.getInstance(this).getString("KEY_GENDER", "F");
        int userId = Prefs.getInstance(this).getInt("KEY_USER_ID", 0);
        update(userId, gender);
    }

    /**
     * The URL uses "M" when gender is "M" or empty and "F" otherwise, but the error drawable is
     * the male one only for exactly "M"; for example, an empty stored gender loads the "M" URL yet
     * falls back to the female image.
     */
    private void update(int userId, String gender) {
        Glide.with(UpdateUserImgActivity.this)
                .load(ImageUtils.getPortraitUrl(0, userId, "M".equals(gender) || TextUtils.isEmpty(gender) ? "M" : "F"))
                .error("M".equals(gender) ? R.mipmap.men : R.mipmap.female)
                .bitmapTransform(new GlideCircleTransform(UpdateUserImgActivity.this))
                .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                .into(img);
    }

    private void startGalleryApp() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Before KitKat the plain GET_CONTENT picker is used; from KitKat on, OPEN_DOCUMENT opens
        // the document picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_CHOOSE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, and unknown request codes reach super
        // only when the result is OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_PHOTO:
                    startCropActivity(data.getData());
                    break;
                case REQUEST_CROP_PHOTO:
                    // CropActivity returns the cropped image under the same extra key it was sent
                    // with; a null Uri means nothing is uploaded.
                    Uri imgUri = data.getParcelableExtra(CropActivity.CROP_IMG_URI);
                    if (imgUri != null) {
                        upload(imgUri);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onPermissionsaAlowed(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsaAlowed(requestCode, permissions, grantResults);
        startGalleryApp();
    }

    @Override
    public void onPermissionsRefusedNever(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsRefusedNever(requestCode, permissions, grantResults);
        Toast(R.string.allow_WRITE_EXTERNAL_STORAGE);
    }

    private void startCropActivity(Uri uri) {
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra(CropActivity.CROP_IMG_URI, uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                // When checkPermission returns true the picker opens at once; otherwise the picker
                // opens from onPermissionsaAlowed.
                if (checkPermission(REQUEST_CHOOSE_PHOTO, Manifest.permission.WRITE_EXTERNAL_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    startGalleryApp();
                }
                break;
        }
    }

    private void upload(Uri uri) {
        // Each callback dismisses this dialog on the UI thread, and so does a request that cannot
        // be built.
        loading.show();
        try {
            OkHttpClient.Builder mOkHttpClientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS);
            // The cropped Uri's path is used directly as a local file path for the upload body.
            File file = new File(uri.getPath());
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            //Set sub-item
            RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
            // The file goes in form field "0" under its own file name, next to the stored user id
            // (0 if absent) and the fixed cmd and type fields.
            multipartBuilder
                    .addFormDataPart("0", file.getName(), body)
                    .addFormDataPart("id", String.valueOf(Prefs.getInstance(this).getInt("KEY_USER_ID", 0)))
                    .addFormDataPart("cmd", "download")
                    .addFormDataPart("type", "0");
            final Request request = new Request.Builder()
                    .url(Prefs.getInstance(this).getUploadUrl())
                    .post(multipartBuilder.build())
                    .tag(this)
                    .build();
            // enqueue returns at once and the callbacks run on an OkHttp worker thread, so every
            // UI change below is posted through runOnUiThread.
            mOkHttpClientBuilder.build().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.e(TAG, e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            Toast(getString(R.string.upload_img_failed));
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                loading.dismiss();
                                Toast(getString(R.string.upload_img_successful));
                                successful = true;
                                // The new flag is "<userId>-<millis>", for example "42-" plus the
                                // current time in milliseconds, so it differs on every upload and
                                // invalidates each portrait cached under the old signature.
                                Prefs.getInstance(App.getCtx()).putString("KEY_USER_HEADER_IMAGE_FLAG", Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0) + "-" + System.currentTimeMillis());
                                // Reloads the portrait with the new signature so the uploaded
                                // picture shows right away.
                                updateHeadPortrait();
                            } else {
                                loading.dismiss();
                                Toast(getString(R.string.error_request_data));
                                // Non-2xx responses log the status code, message and URL before
                                // the user sees a generic error.
                                LogUtil.e(TAG, String.format("code = %s , message = %s , url = %s", response.code(), response.message(), request.url().toString()));
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Covers failures while building the request or starting the call, not network errors,
            // which arrive in onFailure.
            e.printStackTrace();
            loading.dismiss();
            Toast(getString(R.string.error_request_data));
        }
    }

    @Override
    public void onGoBack(View view) {
        // The result is RESULT_OK only after a successful upload; otherwise the default result
        // stays.
        if(successful){
            setResult(RESULT_OK);
        }
        super.onGoBack(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rule as onGoBack.
        if(keyCode == KeyEvent.KEYCODE_BACK&&successful){
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }
}
