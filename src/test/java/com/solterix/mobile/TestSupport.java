package com.solterix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solterix.elm327.Elm327Adapter;

import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.SelectedPids;
import com.solterix.mobile.ui.activities.BaseActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests: the app's process-wide state back to a fresh start, and waiting for the
 * app's background work.
 */
final class TestSupport {
    /**
     * Each test is a new launch: the Bluetooth link, the once-a-process connecting dialog, the
     * chosen PIDs and the file provider's roots (each test has its own files folder).
     */
    static void freshProcess() throws ReflectiveOperationException {
        Object vars = field(BluetoothUtils.class, "bluetoothVars").get(null);
        field(vars.getClass(), "mBluetoothAdapter").set(vars, null);
        field(vars.getClass(), "mBluetoothSocket").set(vars, null);
        field(BluetoothUtils.class, "mIsELMConnected").set(null, false);
        field(BluetoothUtils.class, "mNotificationManager").set(null, null);
        field(BaseActivity.class, "showInitialConnectionDialog").set(null, true);
        SelectedPids.clearAll();
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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

    /**
     * Waits until the adapter stand-in gets no more requests: the app's polling has ended.
     */
    static void awaitQuiet(Elm327Adapter adapter) throws InterruptedException {
        int requests;
        do {
            requests = adapter.getCommands().size();
            Thread.sleep(200);
        } while (requests != adapter.getCommands().size());
    }

    /**
     * The list's row at the position, made and bound by the list's own adapter.
     */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }
}
