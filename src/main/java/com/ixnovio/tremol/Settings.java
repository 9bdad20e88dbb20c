/*
 * Lets the user choose the fiscal printer from the paired Bluetooth devices, then saves it, with
 * key, operator and password, to the "settings" preferences and to db. onCreate turns Bluetooth
 * on, fills the spinner through loadbtooth, reselects the saved MAC and fills the text fields from
 * preferences. Picking a device saves it and reads its serial number on a worker thread; the
 * worker posts the serial to handler, which writes it into editText1 on the UI thread. Picking the
 * last entry opens the system Bluetooth screen, and the list reloads on return (request 100).
 */
package com.ixnovio.tremol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixnovio.R;

import java.util.Vector;

public class Settings extends Activity {
	
	/**
	 * Created as a field, so it is bound to the thread that builds the Activity and handleMessage
	 * runs where views may be changed; only messages with arg1 100 are acted on.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == 100) {
				((EditText)findViewById(R.id.editText1)).setText(msg.getData().getString("sn"));													
			}
			return true;
		}
	});
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // onCreate blocks here until the adapter reports enabled, checking every 500 ms up to 10
        // times. The bonded device list below needs the adapter turned on. A device with no
        // adapter has nothing to turn on.
        int tries = 0;
        if (bt != null) do {
        	bt.enable();
        	try { Thread.sleep(500); } catch (Exception e) { e.printStackTrace(); }
        } while (! bt.isEnabled() && ++tries < 10 ); 
        if (bt != null) bt.cancelDiscovery();
        Spinner ss = (Spinner)findViewById(R.id.spinner1);
        loadbtooth();
        // The spinner also fires this on its first layout and again after the setSelection below,
        // so restoring the saved device also saves it and reads its serial.
        ss.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only the last entry built by loadbtooth starts with ">>".
				if ( parent.getItemAtPosition(position).toString().startsWith(">>")) {
					Toast.makeText(Settings.this, "You must PAIR with DEVICE.", Toast.LENGTH_LONG).show();
					startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 100);
				} else {
					// Position 0 is the "..." placeholder. save() must succeed first, so db.MAC
					// already holds the new address when the worker connects.
					if (position > 0 && save()) {
						new Thread ( new Runnable() { public void run() {
							Looper.prepare();
							String snn = "";
							tremol t = new tremol(db.MAC);
							try {
								snn = new String(t.GetSN());
							} catch (Exception e) { } finally { t.close(); }						
							// The serial goes back through handler because views must not be
							// touched from this worker thread.
							Message m = handler.obtainMessage();
							m.arg1 = 100;
							m.getData().putString("sn", snn);
							handler.sendMessage(m);														
						}}).start();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }	
		});
		
		// Selects the first entry whose text contains the saved MAC after index 0; the address
		// always follows a name and "[", so it can't begin at 0.
		for (int i=0; i < ss.getCount(); i++) {
			String item = ss.getItemAtPosition(i).toString();
			if (item.indexOf(db.MAC) > 0 ) { ss.setSelection(i); break; }
		}
		((EditText)findViewById(R.id.editText2)).setText(db.SETTINGS.getString("key", ""));
		((EditText)findViewById(R.id.editOperator)).setText(db.SETTINGS.getString("oper", "1"));
		((EditText)findViewById(R.id.editOPPass)).setText(db.SETTINGS.getString("pass", "0000"));
		
		// Runs on the UI thread: command 34, then GetSN. Any exception clears the serial field and
		// shows a toast.
		findViewById(R.id.button1).setOnClickListener(new OnClickListener() {  //  Get SN
			@Override
			public void onClick(View v) {
				tremol t = new tremol(db.MAC);
				try {
					t.sendCMD(34, new byte[0]);
					((EditText)findViewById(R.id.editText1)).setText(new String(t.GetSN()));
				} catch (Exception ex) {
					((EditText)findViewById(R.id.editText1)).setText("");					
					Toast.makeText(Settings.this, "Device unavailable!", Toast.LENGTH_LONG).show();					
				} finally { t.close(); }
			}
		});
		findViewById(R.id.button2).setOnClickListener(new OnClickListener() {  // Register device
			@Override
			public void onClick(View v) {
				// The && chain short-circuits: save and checkRegister run only when both the
				// serial and key fields are longer than 3 characters, and registration counts only
				// if save committed.
				if (((EditText)findViewById(R.id.editText1)).getText().length() > 3 &&
					((EditText)findViewById(R.id.editText2)).getText().length() > 3 &&
					save() &&
					db.checkRegister("" + ((EditText)findViewById(R.id.editText1)).getText() ) 
				) {  
					Toast.makeText(Settings.this, "Registration SUCCESS", Toast.LENGTH_LONG).show(); }
				else { Toast.makeText(Settings.this, "Registration Failed", Toast.LENGTH_LONG).show(); }
			}
		});
		findViewById(R.id.button3).setOnClickListener(new OnClickListener() {  // Test Receipt
			@Override
			public void onClick(View v) {
				tremol t = new tremol(db.MAC);
				try {
					// The test receipt includes a line with an accented character alongside plain
					// ASCII.
					String bon =
							"<TremolFpServer Command=\"receipt\" Type = \"4\">" +
							" <AdditionalLine Message=\"Test Page\" />" +
							" <AdditionalLine Message=\"P\u00e1gina de prueba\" />" +
							" </TremolFpServer>";
					String bn = t.PrintBon(bon);
					Toast.makeText(Settings.this, "Receipt No: " + bn, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					((EditText)findViewById(R.id.editText1)).setText("");					
					Toast.makeText(Settings.this, "Device unavailable!", Toast.LENGTH_LONG).show();					
				} finally { t.close(); }
			}
		});
		
		findViewById(R.id.button4).setOnClickListener(new OnClickListener() {  // Save
			@Override
			public void onClick(View v) {
				// Closes even when save fails, for example when no device entry is selected.
				save();
				finish();
			}
		});
		
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloading after the Bluetooth screen shows newly paired devices, and the spinner goes
		// back to the first entry.
		if ( requestCode == 100 ) loadbtooth();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds "..." first, then "name[address]" for each paired device, then ">> find new device
	 * <<"; save() relies on that bracket format.
	 */
	private void loadbtooth() {
		Vector<String> btooths = new Vector<String>(); 
		btooths.add("...");if (BluetoothAdapter.getDefaultAdapter() != null) for (BluetoothDevice btdev :  BluetoothAdapter.getDefaultAdapter().getBondedDevices()) { btooths.add(btdev.getName()+"["+btdev.getAddress()+"]"); }
		btooths.add(">> find new device <<");
		Spinner ss = (Spinner)findViewById(R.id.spinner1);
		ss.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, btooths));
		((ArrayAdapter)ss.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
	}

	private boolean save() {
		Spinner spn = (Spinner)findViewById(R.id.spinner1);
		// Only device entries have a "[" after index 0; "..." and the last entry return false
		// without writing. For "name[addr]", the text between the first "[" and the last "]" gives
		// "addr".
		if ( spn.getSelectedItem().toString().indexOf("[") > 0 ) {
			String addr = spn.getSelectedItem().toString().substring(
					spn.getSelectedItem().toString().indexOf("[")+1,
					spn.getSelectedItem().toString().lastIndexOf("]"));
			SharedPreferences.Editor es = db.SETTINGS.edit();
			// db gets the MAC, operator and password at once; the key is only written to
			// preferences.
			es.putString("mac", addr);	db.MAC = addr;	
			db.OPER = "" + ((EditText)findViewById(R.id.editOperator)).getText();	
			db.PASS = "" + ((EditText)findViewById(R.id.editOPPass)).getText();	
			es.putString("key", ""+((EditText)findViewById(R.id.editText2)).getText());
			es.putString("oper", ""+((EditText)findViewById(R.id.editOperator)).getText());
			es.putString("pass", ""+((EditText)findViewById(R.id.editOPPass)).getText());
			// The new values are persisted only if commit succeeds, and its result is the method's
			// result.
			return es.commit();
		}
		return false;
	}
}
