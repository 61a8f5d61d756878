/*
 * Base for fragments: it stores the attaching Context, registers for ResponseInfo replies on the
 * main thread, and takes its whole view from the subclass's getDisplayView.
 */
package com.selvezo.izhaohu.copd.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvezo.izhaohu.copd.json.ResponseInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment 基类。context is set in onAttach and kept after onDetach. Subscribed to EventBus
 * from onCreate to onDestroy, like BaseActivity.
 */
public abstract class BaseFragment<T> extends Fragment {

    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach always runs before onCreate, so context is already set when replies start
        // arriving.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater and container are ignored; the subclass builds the whole view itself.
        return getDisplayView();
    }

    /**
     * The content view that onCreateView returns.
     */
    public abstract View getDisplayView();

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empty default, so registration is valid even when a subclass handles no replies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ResponseInfo info) {
    }
}
