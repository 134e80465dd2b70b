/*
 * Connects the app to an in-range BrisavelDevice through Host.connect and checks the info screen.
 * It then changes the device's fields and taps Get Info to check that the screen reads them again.
 * A third test taps a paired address with no device in range.
 */
package brisavel.smartset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import brisavel.stub.BrisavelDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void connectShowsDeviceInfoAndGetInfoAsksAgain() {
		// The test expects id 0x0007 to read as BRISAVEL HBC200, firmware 1 and 0x05 as 1.05, and
		// 3379 mV as 50%.
		BrisavelDevice unit = new BrisavelDevice(0x0007, 1, 0x05, 3379, "Bench unit");
		unit.inRangeAt(ADDRESS);

		DisplayInfoActivity info = Host.connect(ADDRESS);

		assertEquals("BRISAVEL HBC200", Host.text(info, R.id.deviceModel_text2));
		assertEquals("1.05", Host.text(info, R.id.deviceSwVer_text2));
		assertEquals("50%", Host.text(info, R.id.deviceBattery_text2));
		assertEquals("Bench unit", Host.text(info, R.id.customizeDevName_editText1));

		unit.id = 0x000b;
		unit.firmwareMajor = 2;
		unit.firmwareMinor = 0x10;
		unit.millivolts = 3724;
		unit.name = "Desk unit";
		info.findViewById(R.id.button_GetInfo).performClick();
		// The name box is the sign that the new reply has reached the screen; the other fields are
		// then checked without further waiting.
		Host.idleUntil(() -> Host.text(info, R.id.customizeDevName_editText1).equals("Desk unit"));
		assertEquals("BRISAVEL HBC150 PLUS", Host.text(info, R.id.deviceModel_text2));
		// Minor 0x10 is expected to read as 10, so the minor byte appears as two hex digits.
		assertEquals("2.10", Host.text(info, R.id.deviceSwVer_text2));
		assertEquals("100%", Host.text(info, R.id.deviceBattery_text2));
	}

	@Test
	public void emptyNameFallsBackOnModelAndUnknownIdIsUnsupported() {
		BrisavelDevice unit = new BrisavelDevice(0x0007, 1, 0x05, 3000, "");
		unit.inRangeAt(ADDRESS);

		DisplayInfoActivity info = Host.connect(ADDRESS);
		// With an empty device name, the box is expected to show the model name instead.
		assertEquals("BRISAVEL HBC200", Host.text(info, R.id.customizeDevName_editText1));
		assertEquals("1%", Host.text(info, R.id.deviceBattery_text2));

		unit.id = 0x0042;
		unit.name = "Bench unit";
		info.findViewById(R.id.button_GetInfo).performClick();
		Host.idleUntil(() -> Host.text(info, R.id.customizeDevName_editText1).equals("Bench unit"));
		assertEquals("Unsupported Device", Host.text(info, R.id.deviceModel_text2));
	}

	@Test
	public void refusedConnectionSaysFailedAndTurnsAdapterOff() {
		// No inRangeAt call is made for this address, so ShadowRfcommDevice makes the socket to it
		// fail to connect.
		DeviceSelectActivity select = Host.tapPairedDevice(ADDRESS).get();

		Host.idleUntil(() -> select.getTitle().toString().equals("Connect failed"));
		// After the failed connect, the app is expected to have turned the adapter off and closed
		// its dialog.
		assertEquals(BluetoothAdapter.STATE_OFF, BluetoothAdapter.getDefaultAdapter().getState());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
