/*
 * Stand-in for a BRISAVEL Bluetooth device, which can't be had here; it is no copy of the
 * device's firmware. It holds an id, a firmware version, battery millivolts and a name, and
 * answers each request that the app writes to its RFCOMM socket from that state: a request is
 * FF 00 cmd len (then len bytes), a reply FF 00 cmd len payload. A name written with command
 * 0x05 is kept, with no reply. ShadowRfcommDevice hands it the sockets opened to its address.
 */
package brisavel.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;

public class BrisavelDevice {
	/** The RFCOMM channel the device listens on */
	public static final int CHANNEL = 5;

	public volatile int id;
	public volatile int firmwareMajor;
	public volatile int firmwareMinor;
	public volatile int millivolts;
	public volatile String name;

	public BrisavelDevice(int id, int firmwareMajor, int firmwareMinor, int millivolts, String name) {
		this.id = id;
		this.firmwareMajor = firmwareMajor;
		this.firmwareMinor = firmwareMinor;
		this.millivolts = millivolts;
		this.name = name;
	}

	/** Puts the device in range under the given Bluetooth address */
	public void inRangeAt(String address) {
		ShadowRfcommDevice shadow = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		shadow.standIn = this;
	}

	/** Takes the device at the given address out of range: sockets to it fail to connect */
	public static void outOfRange(String address) {
		ShadowRfcommDevice shadow = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		shadow.standIn = null;
	}

	/** Answers on the socket's input each request that the app writes to its output */
	void serve(BluetoothSocket socket) {
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		final PipedOutputStream replies = shadowSocket.getInputStreamFeeder();
		shadowSocket.setOutputStream(new PipedOutputStream() {
			private final ByteArrayOutputStream request = new ByteArrayOutputStream();

			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				request.write(b, off, len);
				byte[] r = request.toByteArray();
				if (r.length >= 4 && r.length >= 4 + (r[3] & 0xFF)) {
					request.reset();
					replies.write(reply(r));
					replies.flush();
				}
			}

			@Override
			public void flush() { }

			@Override
			public void close() { }
		});
	}

	private byte[] reply(byte[] request) {
		if ((request[0] & 0xFF) != 0xFF || request[1] != 0) {
			return new byte[0];
		}
		switch (request[2]) {
		case 0x01:
			return frame(0x01, new byte[] {(byte) id, (byte) (id >> 8)});
		case 0x03:
			return frame(0x03, new byte[] {(byte) firmwareMinor, (byte) firmwareMajor});
		case 0x08:
			return frame(0x08, new byte[] {(byte) millivolts, (byte) (millivolts >> 8)});
		case 0x06:
			return frame(0x06, name.getBytes());
		case 0x05:
			name = new String(request, 4, request.length - 4);
			return new byte[0];
		default:
			return new byte[0];
		}
	}

	private static byte[] frame(int command, byte[] payload) {
		byte[] frame = Arrays.copyOf(new byte[] {(byte) 0xFF, 0x00, (byte) command, (byte) payload.length}, 4 + payload.length);
		System.arraycopy(payload, 0, frame, 4, payload.length);
		return frame;
	}
}
