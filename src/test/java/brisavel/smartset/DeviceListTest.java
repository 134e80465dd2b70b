/*
 * Drives DeviceSelectActivity against a running SmartSetService and checks what its two lists
 * show: bonded devices, and devices found by a scan. Rows are expected as the name, a newline,
 * then the address. The tests send Bluetooth broadcasts to the application by hand and run the
 * main looper so that the activity's receivers see them.
 */
package brisavel.smartset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	@Test
	public void pairedDevicesShowAsNameAndAddress() {
		Host.pair("Bench unit", "00:11:22:33:44:55");
		Host.pair("Desk unit", "00:11:22:33:44:66");
		// Devices are paired first, since the paired list is filled from the bonded set after the
		// service starts.
		Host.startService();
		DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
		ListView paired = select.findViewById(R.id.paired_devices);

		Host.idleUntil(() -> paired.getCount() == 2);

		// Compared as a set because the bonded set gives the rows no fixed order.
		Set<Object> rows = new HashSet<>();
		rows.add(paired.getItemAtPosition(0));
		rows.add(paired.getItemAtPosition(1));
		assertEquals(Set.of("Bench unit\n00:11:22:33:44:55", "Desk unit\n00:11:22:33:44:66"), rows);
	}

	@Test
	public void scanListsFoundUnbondedDevicesUntilDiscoveryFinishes() {
		BluetoothDevice paired = Host.pair("Desk unit", "00:11:22:33:44:66");
		Host.startService();
		DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
		ListView found = select.findViewById(R.id.new_devices);
		// This device is not paired, so once found it should appear under new devices.
		BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(unit).setName("Bench unit");

		select.findViewById(R.id.button_scan_for_devices).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("Scanning for devices…", select.getTitle().toString());
		Dialog scanning = ShadowDialog.getLatestDialog();
		assertTrue(scanning.isShowing());

		Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
		// The paired device is also reported as found, but it is expected to be left out of new
		// devices, hence a count of one.
		Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.getCount());
		assertEquals("Bench unit\n00:11:22:33:44:77", found.getItemAtPosition(0));
		assertEquals("Scanning completed", select.getTitle().toString());
		assertFalse(scanning.isShowing());

		// a new scan starts from an empty list
		select.findViewById(R.id.button_scan_for_devices).performClick();
		// idleUntil repeats the check until the second tap has cleared the rows of the first scan.
		Host.idleUntil(() -> found.getCount() == 0);
	}

	@Test
	public void discoveryFinishingWithNoScanShownHereStillSaysCompleted() {
		Host.startService();
		DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();

		// Sent with no scan started from this screen, to show that the title follows the broadcast
		// alone.
		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idleUntil(() -> select.getTitle().toString().equals("Scanning completed"));
	}
}
