/*
 * Gives subclasses visibility hooks: initView once the view is built, loadData on the first show,
 * and checkUserVisibleHint on each later show or hide. onResume, onPause and onHiddenChanged each
 * work out whether the page is really visible and pass that to setShown, where the loaded flag
 * picks which hook fires.
 */
package com.selvezo.izhaohu.copd.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 懒加载 Fragment。initView runs as soon as the view is inflated; loadData runs the first time
 * the page is shown (resumed and not hidden), and checkUserVisibleHint on every later show and
 * hide: a tab switch (onHiddenChanged) or the activity going to and coming back from the
 * background (onPause/onResume).
 */
public abstract class LazyFragment extends BaseFragment {

    /**
     * Set in onAttach, which runs before onCreateView, so getDisplayView always has it for the
     * inflater.
     */
    protected Activity activity;
    protected View contentView;
    private ViewGroup container;
    /**
     * Never reset, so loadData runs once per fragment instance even if its view is recreated.
     */
    private boolean loaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    /**
     * Returns the layout id of the page.
     */
    protected abstract int getDisplayView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View getDisplayView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // attachToRoot is false: container only supplies layout params, and the fragment manager
        // attaches the view itself.
        contentView = inflater.inflate(getDisplayView(inflater, container), container, false);
        return contentView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDisplayView() reads this field, so it is set before super.onCreateView runs.
        this.container = container;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            setShown(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            setShown(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            setShown(!hidden);
        }
    }

    /**
     * Example: the first onResume while not hidden calls loadData, and the next onPause calls
     * checkUserVisibleHint(false). A hide before the first show does nothing, so no hook ever sees
     * an unloaded page as hidden.
     */
    private void setShown(boolean shown) {
        if (shown && !loaded) {
            loaded = true;
            loadData();
        } else if (loaded) {
            checkUserVisibleHint(shown);
        }
    }

    protected void initView() {
    }

    /**
     * The first load, when the page is shown for the first time.
     */
    protected void loadData() {
    }

    protected void checkUserVisibleHint(boolean visible) {
    }
}
