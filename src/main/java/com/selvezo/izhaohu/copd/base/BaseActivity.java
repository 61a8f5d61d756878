/*
 * Base for every screen. It creates the loading dialog, subscribes to EventBus for ResponseInfo
 * replies delivered on the main thread, wraps ToastUtil, and turns permission results into one of
 * three callbacks. When checkPermission returns false, a subclass waits for onPermissionsaAlowed,
 * onPermissionsRefused or onPermissionsRefusedNever with the same request code.
 */
package com.selvezo.izhaohu.copd.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.Constants;
import com.selvezo.izhaohu.copd.util.ToastUtil;
import com.selvezo.izhaohu.copd.view.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 所有界面的基类。
 * Subscribed to EventBus from onCreate to onDestroy, so a screen still gets replies while
 * another screen is on top (MainActivity handles every code 3 reply this way).
 */
public class BaseActivity extends AppCompatActivity implements Constants {

    /**
     * Created in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected LoadingDialog loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = new LoadingDialog(this);
        // EventBus rejects a subscriber with no @Subscribe method. The empty onMessage below makes
        // registration valid even for subclasses that never override it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here means a destroyed screen receives no further replies.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every TJProtocol reply arrives here; subclasses override it and tell replies apart by cmd.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ResponseInfo info) {
    }

    public void Toast(String message) {
        ToastUtil.showToast(this, message);
    }

    public void Toast(int resId) {
        ToastUtil.showToast(this, resId);
    }

    /**
     * Returns true when the permission is already granted. Otherwise it is requested and the
     * outcome comes back through the onPermissions* methods.
     */
    public boolean checkPermission(int requestCode, String permission, String[] permissions) {
        // Only the single permission is checked, but the whole permissions array is requested.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, permissions, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, so no callback runs.
        if (grantResults.length == 0) {
            return;
        }
        // Stops at the first denied entry, so one denial decides the callback even when the others
        // were granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    onPermissionsRefused(requestCode, permissions, grantResults);
                } else {
                    onPermissionsRefusedNever(requestCode, permissions, grantResults);
                }
                return;
            }
        }
        // Reached only when every entry is granted.
        onPermissionsaAlowed(requestCode, permissions, grantResults);
    }

    /**
     * Hook for subclasses; it does nothing by default, like the two refusal hooks.
     */
    public void onPermissionsaAlowed(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Refused, but the system will still ask again.
     */
    public void onPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Refused with "don't ask again": only the app settings can grant it now.
     */
    public void onPermissionsRefusedNever(int requestCode, String[] permissions, int[] grantResults) {
    }
}
