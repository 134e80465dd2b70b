/*
 * Part of the stand-in BRISAVEL device: a Robolectric shadow of BluetoothDevice. The real
 * createInsecureRfcommSocket runs; its socket then reaches the BrisavelDevice in range at this
 * address on its channel, or fails to connect where there is none (no device in range).
 */
package brisavel.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice realDevice;

	BrisavelDevice standIn;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocket(channel);
		if (standIn != null && channel == BrisavelDevice.CHANNEL) {
			standIn.serve(socket);
		} else {
			ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
			shadowSocket.setConnectException(new IOException("no device in range"));
			socket.close();
		}
		return socket;
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException;
	}
}
