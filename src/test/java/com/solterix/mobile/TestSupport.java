package com.solterix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.SelectedPids;
import com.solterix.mobile.ui.activities.BaseActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests: the app's process-wide state back to a fresh start, and waiting for the
 * app's background work.
 */
final class TestSupport {
    /**
     * Each test is a new launch: the Bluetooth link, the once-a-process connecting dialog and the
     * chosen PIDs.
     */
    static void freshProcess() throws ReflectiveOperationException {
        Object vars = setStatic(BluetoothUtils.class, "bluetoothVars", null);
        for (String name : new String[]{"mBluetoothAdapter", "mBluetoothSocket"}) {
            Field field = vars.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(vars, null);
        }
        setStatic(BluetoothUtils.class, "mIsELMConnected", false);
        setStatic(BluetoothUtils.class, "mNotificationManager", null);
        setStatic(BaseActivity.class, "showInitialConnectionDialog", true);
        SelectedPids.clearAll();
    }

    /**
     * Sets a static field, or only reads it when value is null and the field is final; returns
     * the field's value before.
     */
    private static Object setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object before = field.get(null);
        if (!java.lang.reflect.Modifier.isFinal(field.getModifiers())) field.set(null, value);
        return before;
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
