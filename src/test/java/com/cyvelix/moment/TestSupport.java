package com.cyvelix.moment;

import com.cyvelix.moment.net.HttpController;
import com.cyvelix.moment.util.SettingInfo;

import java.lang.reflect.Field;

/** Drops the app's singletons that a test before may have left, as a fresh start would. */
public class TestSupport {

    public static void reset() {
        clear(SettingInfo.class, "mInstance");
        clear(HttpController.class, "mInstance");
    }

    private static void clear(Class<?> klass, String name) {
        try {
            Field field = klass.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
