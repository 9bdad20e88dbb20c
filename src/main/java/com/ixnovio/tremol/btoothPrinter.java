/*
 * Opens an RFCOMM socket to the device with the given MAC and offers write, print, a polling read
 * and close over its streams. If connecting fails, the streams stay null, so print and write then
 * do nothing without reporting it.
 */
package com.ixnovio.tremol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class btoothPrinter {
	OutputStream outStream = null;
	InputStream inStream = null;
	BluetoothSocket mBTSocket = null;
	
	public btoothPrinter(String MAC) {
		try { 
			if (! BluetoothAdapter.getDefaultAdapter().isEnabled()) BluetoothAdapter.getDefaultAdapter().enable();
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); 
			} catch (Exception e) { this.close(); return; }
		try {
			BluetoothDevice mBTDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
            // Reflection reaches createRfcommSocket so the socket uses fixed RFCOMM channel 1
            // instead of a service UUID lookup.
            Method m = mBTDevice.getClass().getMethod("createRfcommSocket", int.class);
            mBTSocket = (BluetoothSocket)m.invoke(mBTDevice, 1);
            
            mBTSocket.connect();
			outStream = mBTSocket.getOutputStream();
			inStream  = mBTSocket.getInputStream(); 
		} catch (Exception ex) { try { mBTSocket.close(); } catch (Exception e) { } }
	}
	public void print(String s) {
		// Text is encoded as windows-1252, so characters outside that code page are not sent as
		// written.
		try{ if (outStream != null )  outStream.write(s.getBytes("windows-1252")); } catch (Exception ex) { }
	}
	public void write(byte buff[]) {
		try{ if (outStream != null )  outStream.write(buff); } catch (Exception ex) { }
	}
	/**
	 * Polls every 100 ms for up to timeout_ms/100 rounds and returns the first chunk of at most
	 * 512 bytes. With 1000 ms that is 10 polls, about 1 s; any timeout below 100 polls zero times
	 * and returns an empty array, as does any failure.
	 */
	public byte[] read(int timeout_ms) {
		byte[] buff;
		try { 
			int i, size;
			for (i=0; i<timeout_ms/100; i++) {
				Thread.sleep(100);
				if ( inStream.available() >  0 ) {
					buff = new byte[512];
					size = inStream.read(buff);
					if ( size > 0 ) {
						byte[] res= new byte[size];
						for (int j=0; j<size; j++ ) res[j] = buff[j];
						return res;
					}
				}
			}
		} catch (Exception ex) { }
		return new byte[0];
	}
	public void close() {
		try{ 
			outStream.close();
			inStream.close();
			mBTSocket.close();
			finalize();
		} catch (Exception ex) {  ex.printStackTrace(); } catch (Throwable e) { e.printStackTrace(); }
	}
}
