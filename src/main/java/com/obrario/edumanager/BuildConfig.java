package com.obrario.edumanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
