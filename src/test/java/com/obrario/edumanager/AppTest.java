package com.obrario.edumanager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/**
 * Base of the app's tests: each test is a fresh process of the app (Robolectric gives a fresh
 * Application, preferences and files, but keeps the app's singletons between tests), against
 * the in-process server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        clear("com.obrario.edumanager.utils.DBAdapter", "dbAdapter");
        clear("com.obrario.edumanager.utils.ImageUtils", "imageUtils");
        Server.start();
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
