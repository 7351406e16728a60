package com.obrario.edumanager;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The platform's own TabHost and TabSpec: these replace Robolectric's shadows, which keep tab
 * indicators out of the TabWidget and leave the tab buttons unwired.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
