// Stand-in for the Bluetooth fiscal printer, a device this project cannot have. A Robolectric
// shadow of BluetoothDevice (registered in robolectric.properties) that attaches a small printer to
// each RFCOMM socket the app makes. The printer answers command frames with ACK (NAK on a bad
// checksum, nothing while `answers` is off) and keeps the commands it received; a zero-length write
// is a status request answered "ready", and one right after "ready" is a data request answered with
// its serial number block.
package com.ixnovio.tremol;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class PrinterStandIn extends ShadowBluetoothDevice {
	public static final String MAC = "00:11:22:33:44:55";
	/** The printer's serial number, a setting of the stand-in. */
	public static String serial = "ZK100200";
	/** False while the printer leaves command frames unanswered, as when it is slow or busy. */
	public static boolean answers = true;
	/** Each command frame received, in order, as "command:data". */
	public static final List<String> received = new CopyOnWriteArrayList<String>();

	@RealObject BluetoothDevice device;

	/** Pairs the printer as a bonded device named like a printer. */
	public static void pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice printer = adapter.getRemoteDevice(MAC);
		shadowOf(printer).setName("FP Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
	}

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = reflector(DeviceReflector.class, device).createRfcommSocket(channel);
		final ShadowBluetoothSocket s = Shadow.extract(socket);
		s.setOutputStream(new PipedOutputStream() {
			boolean ready = false;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				PipedOutputStream answer = s.getInputStreamFeeder();
				if (len == 0) {
					answer.write(ready ? snBlock() : new byte[] {0x05});
					ready = !ready;
					return;
				}
				ready = false;
				if (b[off] == 0x02 && len >= 7 && checksumOK(b, off, len)) {
					received.add((b[off + 3] & 0xFF) + ":" + new String(b, off + 4, len - 7, "windows-1252"));
					if (answers) answer.write(0x06);
				} else answer.write(0x15);
			}
		});
		return socket;
	}

	private static byte[] checksum(byte[] b, int from, int to) {
		int xor = 0;
		for (int i = from; i < to; i++) xor ^= b[i];
		return new byte[] {(byte) (((xor & 0xFF) >> 4) | 0x30), (byte) ((xor & 0x0F) | 0x30)};
	}

	private static boolean checksumOK(byte[] b, int off, int len) {
		byte[] crc = checksum(b, off + 1, off + len - 3);
		return b[off + len - 3] == crc[0] && b[off + len - 2] == crc[1] && b[off + len - 1] == 0x0A;
	}

	private static byte[] snBlock() {
		byte[] sn = serial.getBytes();
		byte[] block = new byte[sn.length + 4];
		block[0] = 0x0E;
		System.arraycopy(sn, 0, block, 1, sn.length);
		byte[] crc = checksum(sn, 0, sn.length);
		block[sn.length + 1] = crc[0];
		block[sn.length + 2] = crc[1];
		block[sn.length + 3] = 0x0A;
		return block;
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createRfcommSocket(int channel);
	}
}
