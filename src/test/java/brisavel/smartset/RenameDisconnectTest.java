package brisavel.smartset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
		Host.idleUntil(() -> unit.name.equals("Desk unit"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(info.findViewById(R.id.button_updateDevName).isEnabled());

		rename(info, "");
		Host.idleUntil(() -> unit.name.equals("BRISAVEL HBC200"));
	}

	private void rename(DisplayInfoActivity info, String name) {
		EditText box = info.findViewById(R.id.customizeDevName_editText1);
		long now = SystemClock.uptimeMillis();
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
