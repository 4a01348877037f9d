package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The copy shadows material's ViewUtils at run time: material's TabLayout must still run on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewUtilsTest {
    @Test
    public void materialTabLayoutRunsBesideTheCopy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabLayout tabs = new TabLayout(
                new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents));
        // The dark theme enables the elevation overlay, so attaching asks for the parent elevation.
        activity.setContentView(tabs);
        tabs.addTab(tabs.newTab().setText("Backgrounds"));
        tabs.addTab(tabs.newTab().setText("Tiles"));
        tabs.getTabAt(1).select();
        tabs.measure(0, 0);
        tabs.layout(0, 0, tabs.getMeasuredWidth(), tabs.getMeasuredHeight());

        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
    }
}
