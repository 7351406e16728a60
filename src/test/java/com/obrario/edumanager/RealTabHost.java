package com.obrario.edumanager;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The platform's own TabHost: replaces Robolectric's shadow, which leaves tab buttons unwired. */
@Implements(TabHost.class)
public class RealTabHost {
}
