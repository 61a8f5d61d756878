/*
 * Base screen that puts every subclass layout into a content frame under a custom toolbar.
 * onCreate builds the root and the toolbar, and the overridden setContentView methods then add the
 * subclass view to that frame and install the root as the activity content. Title, back icon,
 * right-side slot and bottom line are changed through public setters. Taps are sent to the
 * onGoBack and onRightClick hooks.
 */
package com.selvezo.izhaohu.copd.base;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;

/**
 * 有toolbar的基界面
 */

public class HeaderActivity extends BaseActivity {

    protected LinearLayout appBarLayout;
    protected Toolbar toolbar;
    private TextView title;
    private ImageView back;
    private FrameLayout rightContainer;
    private ImageView rightImg;
    private TextView rightTitle;
    private ValueAnimator valueAnimator;
    private View bottom_line;

    /**
     * Holds the app bar and the content frame. It stays null until initView runs, and while it is
     * null every setContentView variant does nothing.
     */
    private View RootView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before a subclass's own onCreate body, so a subclass must call super.onCreate
        // before setContentView or its layout is never shown.
        initView();
        setTitleColor(ContextCompat.getColor(this,R.color.text_color_1));
    }

    private void initView() {
        RootView = LayoutInflater.from(this).inflate(R.layout.activity_header, null);
        appBarLayout = (LinearLayout) RootView.findViewById(R.id.app_bar_layout);
        bottom_line = RootView.findViewById(R.id.bottom_line);
        toolbar = (Toolbar) RootView.findViewById(R.id.toolbar);
        back = (ImageView) toolbar.findViewById(R.id.back);
        setToolbar();
        title = (TextView) toolbar.findViewById(R.id.title);
        rightContainer = (FrameLayout) toolbar.findViewById(R.id.right_container);
        rightImg = (ImageView) toolbar.findViewById(R.id.right_img);
        rightTitle = (TextView) toolbar.findViewById(R.id.right_title);
        toolbar.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBack(v);
            }
        });
        rightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick(v);
            }
        });
    }


    @Override
    public void setContentView(View view) {
        if (view == null) {
            return;
        }
        if (RootView != null) {
            FrameLayout frameLayout = (FrameLayout) RootView.findViewById(R.id.content_frameLayout);
            frameLayout.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            super.setContentView(RootView);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view == null) {
            return;
        }
        if (RootView != null) {
            FrameLayout frameLayout = (FrameLayout) RootView.findViewById(R.id.content_frameLayout);
            frameLayout.addView(view, params);
            // The same params are applied to the child in the frame and to the root in the window.
            super.setContentView(RootView, params);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (RootView != null) {
            // Inflating with no parent drops the layout root's own layout params, so the view
            // always fills the frame.
            View view = LayoutInflater.from(this).inflate(layoutResID, null);
            FrameLayout frameLayout = (FrameLayout) RootView.findViewById(R.id.content_frameLayout);
            frameLayout.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            super.setContentView(RootView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * set navigation back icon
     *
     * @param resId back icon res id
     */
    public void setToolbarNavigationIcon(int resId) {
        if (toolbar != null && back != null) {
            back.setImageResource(resId);
        }
    }

    /**
     * set navigation back icon
     *
     * @param drawable back icon drawable
     */
    public void setToolbarNavigationIcon(Drawable drawable) {
        if (toolbar != null && back != null) {
            back.setImageDrawable(drawable);
        }
    }

    /**
     * The argument is a color resource id, not a color value. An id that cannot be resolved is
     * caught and logged, and the background stays unchanged.
     */
    public void setToolBarBackground(int colorId) {
        try {
            if (toolbar != null) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, colorId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Hides the whole app bar, bottom line included, and GONE frees its space for the content.
     */
    public void showToolbar(boolean show) {
        appBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setToolbar() {
        if (getSupportActionBar() != null) {
            // Any action bar already present is hidden before the toolbar takes its place. The
            // built-in title is then turned off so that only the custom title TextView shows text.
            getSupportActionBar().hide();
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * show or hide back icon
     *
     * @param back true:show,false:hide
     */
    public void showToolbarBack(boolean back) {
        if (getSupportActionBar() != null && this.back != null) {
            // INVISIBLE keeps the icon's space, so the title does not shift when the back icon is
            // hidden.
            this.back.setVisibility(back ? View.VISIBLE : View.INVISIBLE);
        }

    }


    public void setTitle(String titleStr) {
        if (title != null) {
            title.setText(titleStr);
            // The toolbar's own title is cleared each time, so it never shows next to the custom
            // title.
            toolbar.setTitle("");
        }

    }

    @Override
    public void setTitle(int titleId) {
        if (title != null) {
            title.setText(titleId);
            toolbar.setTitle("");
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (this.title != null) {
            this.title.setText(title);
            toolbar.setTitle("");
        }
    }

    @Override
    public void setTitleColor(int textColor) {
        if (title != null) {
            title.setTextColor(textColor);
        }
    }

    /**
     * The slot holds at most one view, so each call replaces whatever the slot held before.
     */
    public void addViewToRightContainer(View view) {
        if (rightContainer != null) {
            if (rightContainer.getChildCount() > 0) {
                rightContainer.removeAllViews();
            }
            rightContainer.addView(view);
        }
    }

    public void setRightImgRes(int resId) {
        if (rightContainer != null && rightImg != null) {
            rightImg.setImageResource(resId);
        }
    }

    public void showBottomLine(boolean isShow) {
       if (bottom_line != null){
           bottom_line.setVisibility(isShow?View.VISIBLE:View.GONE);
       }
    }

    /**
     * Default back action closes the screen. Subclasses override it to intercept the tap.
     */
    public void onGoBack(View v) {
        finish();
    }

    /**
     * Empty hook, called when any part of the right container is tapped.
     */
    public void onRightClick(View v) {
    }
}
