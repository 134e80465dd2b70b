package brisavel.smartset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Does the Android host's part that Robolectric leaves to a test, and waits on the app's threads. */
final class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates SmartSetService once and hands its binder to every bindService */
	static SmartSetService startService() {
		SmartSetService service = Robolectric.buildService(SmartSetService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), SmartSetService.class), service.onBind(null));
		return service;
	}

	/** A device with this name and address, paired with the phone (before the service starts) */
	static BluetoothDevice pair(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** Runs the main looper, where the app's broadcasts land, until the condition holds */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity that the app starts next, which must be of the given class */
	static Intent awaitStarted(Class<? extends Activity> type) {
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Pairs with the device at this address and taps its row in DeviceSelectActivity */
	static ActivityController<DeviceSelectActivity> tapPairedDevice(String address) {
		pair("Bench", address);
		startService();
		ActivityController<DeviceSelectActivity> select = Robolectric.buildActivity(DeviceSelectActivity.class).setup();
		ListView paired = select.get().findViewById(R.id.paired_devices);
		idleUntil(() -> paired.getCount() == 1);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		return select;
	}

	/**
	 * Taps the device at this address and, once the app opens DisplayInfoActivity, pauses the one
	 * and resumes the other as Android does
	 */
	static DisplayInfoActivity connect(String address) {
		ActivityController<DeviceSelectActivity> select = tapPairedDevice(address);
		Intent started = awaitStarted(DisplayInfoActivity.class);
		select.pause();
		DisplayInfoActivity info = Robolectric.buildActivity(DisplayInfoActivity.class, started).setup().get();
		idleUntil(() -> text(info, R.id.customizeDevName_editText1).length() > 0);
		return info;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
