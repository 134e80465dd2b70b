/*
 * Exercises the info screen's rename box, its unlock switch and Disconnect against an in-range
 * BrisavelDevice. A rename touches the box, which must enable Update, types a name and taps
 * Update; the device keeps the name it receives.
 */
package brisavel.smartset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brisavel.stub.BrisavelDevice;

@RunWith(RobolectricTestRunner.class)
public class RenameDisconnectTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void updateWritesTheTypedNameOrTheDefaultForAnEmptyBox() {
		BrisavelDevice unit = new BrisavelDevice(0x0007, 1, 0x05, 3379, "Bench unit");
		unit.inRangeAt(ADDRESS);
		DisplayInfoActivity info = Host.connect(ADDRESS);

		rename(info, "Desk unit");
		// The device's name changes only once the written request reaches it, so the test waits
		// for it.
		Host.idleUntil(() -> unit.name.equals("Desk unit"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// After the write, Update is expected to be disabled again while a dialog is showing.
		assertFalse(info.findViewById(R.id.button_updateDevName).isEnabled());

		rename(info, "");
		// An empty box is expected to write the model name, the same fallback the name box uses
		// when the device reports no name.
		Host.idleUntil(() -> unit.name.equals("BRISAVEL HBC200"));
	}

	@Test
	public void switchUnlocksTheBoxOnTheMainThreadAfterThreeSeconds() throws InterruptedException {
		Host.startService();
		DisplayInfoActivity info = Robolectric.buildActivity(DisplayInfoActivity.class).setup().get();
		Switch toggle = info.findViewById(R.id.switch1);

		// Sleeping without running the main looper shows that the unlock is posted there rather
		// than applied from a background thread.
		Thread.sleep(3500);
		assertFalse("changed off the main thread", toggle.isClickable());
		Host.idleUntil(toggle::isClickable);
		toggle.performClick();
		assertTrue(info.findViewById(R.id.button_updateDevName).isEnabled());
	}

	@Test
	public void updateOutOfRangeSaysFailedAndDisconnectKeepsTheServiceWorking() {
		BrisavelDevice unit = new BrisavelDevice(0x0007, 1, 0x05, 3379, "Bench unit");
		unit.inRangeAt(ADDRESS);
		DisplayInfoActivity info = Host.connect(ADDRESS);

		// Sockets opened to this address from now on fail to connect.
		BrisavelDevice.outOfRange(ADDRESS);
		rename(info, "Desk unit");
		Host.idleUntil(() -> "Connect failed".equals(ShadowToast.getTextOfLatestToast()));

		info.findViewById(R.id.button_Disconnect).performClick();
		Host.awaitStarted(WelcomeActivity.class);
		// The device is back in range after Disconnect, and a working Get Info shows that the
		// service still connects.
		unit.inRangeAt(ADDRESS);
		info.findViewById(R.id.button_GetInfo).performClick();
		Host.idleUntil(() -> Host.text(info, R.id.customizeDevName_editText1).equals("Bench unit"));
	}

	private void rename(DisplayInfoActivity info, String name) {
		EditText box = info.findViewById(R.id.customizeDevName_editText1);
		long now = SystemClock.uptimeMillis();
		// A touch on the box, not focus or setText, is what enables Update.
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(info.findViewById(R.id.button_updateDevName).isEnabled());
		box.setText(name);
		info.findViewById(R.id.button_updateDevName).performClick();
	}

	@Test
	public void disconnectOpensWelcome() {
		new BrisavelDevice(0x0007, 1, 0x05, 3379, "Bench unit").inRangeAt(ADDRESS);
		DisplayInfoActivity info = Host.connect(ADDRESS);

		info.findViewById(R.id.button_Disconnect).performClick();

		Host.awaitStarted(WelcomeActivity.class);
	}
}
