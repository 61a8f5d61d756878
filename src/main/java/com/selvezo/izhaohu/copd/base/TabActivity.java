/*
 * Runs a bottom tab bar. initFragment adds every tab's fragment to one container, hides all but
 * the default, and wires each RadioButton so that checking it calls switchTab. switchTab shows one
 * fragment and hides the rest in a single transaction, then syncs the buttons and calls
 * onCheckedChange. currentIndex is the shared state that stops the same tab being switched to
 * twice.
 */
package com.selvezo.izhaohu.copd.base;

import android.support.v4.app.FragmentTransaction;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.Map;

/**
 * 底部标签页界面：每个 RadioButton 对应一个 Fragment，切换时显示/隐藏。
 */
public class TabActivity extends HeaderActivity {

    private Map<Integer, BaseFragment> fragments;
    private Map<Integer, RadioButton> radioButtons;
    /**
     * It is -1 until initFragment runs, so no real tab index matches it.
     */
    private int currentIndex = -1;

    /**
     * Keys of both maps are tab indexes; titles[i] labels radio button i. All fragments are added
     * to containerId at once, and only the current one is shown. LazyFragment reacts to the
     * show/hide through onHiddenChanged.
     */
    protected void initFragment(Map<Integer, BaseFragment> fragments, Map<Integer, RadioButton> radioButtons,
                                String[] titles, int containerId, int defaultIndex) {
        this.fragments = fragments;
        this.radioButtons = radioButtons;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, BaseFragment> entry : fragments.entrySet()) {
            // Using the key as the tag lets a fragment be found again with findFragmentByTag.
            transaction.add(containerId, entry.getValue(), String.valueOf(entry.getKey()));
            // The key is unboxed, so values are compared rather than Integer identity.
            if (entry.getKey() != defaultIndex) {
                transaction.hide(entry.getValue());
            }
        }
        transaction.commit();
        for (Map.Entry<Integer, RadioButton> entry : radioButtons.entrySet()) {
            final int index = entry.getKey();
            // titles needs an entry at every button key, or this throws
            // ArrayIndexOutOfBoundsException.
            entry.getValue().setText(titles[index]);
            entry.getValue().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        switchTab(index);
                    }
                }
            });
        }
        // Set before checking the button, because setChecked fires the listener. Its
        // switchTab(defaultIndex) then returns at once instead of committing a second transaction
        // and calling onCheckedChange twice.
        currentIndex = defaultIndex;
        checkRadioButton(defaultIndex);
        onCheckedChange(defaultIndex);
    }

    private void switchTab(int index) {
        if (index == currentIndex) {
            return;
        }
        currentIndex = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, BaseFragment> entry : fragments.entrySet()) {
            if (entry.getKey() == index) {
                transaction.show(entry.getValue());
            } else {
                transaction.hide(entry.getValue());
            }
        }
        transaction.commit();
        // currentIndex already equals index, so the listener fired by setChecked returns early
        // from switchTab.
        checkRadioButton(index);
        onCheckedChange(index);
    }

    /**
     * The buttons need not sit in a RadioGroup, so the others are unchecked here.
     */
    private void checkRadioButton(int index) {
        for (Map.Entry<Integer, RadioButton> entry : radioButtons.entrySet()) {
            entry.getValue().setChecked(entry.getKey() == index);
        }
    }

    /**
     * Called with the tab index each time a tab is shown, the default tab included.
     */
    public void onCheckedChange(int checkedId) {
    }
}
