package brisavel.smartset;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * This screen lists paired and discovered devices, forwards clicks to SmartSetService via
 * postGuiEvent, and updates itself from the service's broadcasts.
 */
public class DeviceSelectActivity extends Activity {

	// Debugging
	private static final String TAG = "DeviceSelectActivity";
	private static final boolean D = BuildConfig.DEBUG;
	//declare those things for binding
	SmartSetService mService;
	boolean mBound = false;
	// Member fields
	private ProgressDialog progressDialog = null;
	final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	// defines callbacks for service binding, passed to bindService()
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
			// The event is built but not posted to the service
			Bundle bd = new Bundle();
			bd.putInt(SmartSetService.EVENT_DEVICE_SELECT_ACTIVITY_PAUSED, 1);
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SmartSetService, cast the IBinder and get
			// the SmartSetService instance
			SmartSetService.SmartSetBinder binder = (SmartSetService.SmartSetBinder) service;
			mService = binder.getService();
			mBound = true;
			//notify the service that DeviceSelectActivity is visible now
			Bundle bd = new Bundle();
			bd.putInt(SmartSetService.EVENT_DEVICE_SELECT_ACTIVITY_RESUMED, 1);
			// This tells the service the screen is visible, once the binding exists.
			mService.postGuiEvent(bd);
		}
	};
	// Array adapters
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	// The BroadcastReceiver that listens for events from the service
	// and updates the device lists, title and progress dialogs
	private final BroadcastReceiver mBcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//If the UI thread receives a message from service
			if (action.equals(SmartSetService.ACTION_ADD_TO_NEW_DEVICE_LIST)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(
						BluetoothDevice.EXTRA_DEVICE);

				// Add the name and address to an array adapter to show in a ListView
				mNewDevicesArrayAdapter.add(device.getName() + "\n"	+ device.getAddress());
			}
			else if (action.equals(SmartSetService.ACTION_ADD_TO_PAIRED_DEVICE_LIST)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(
						BluetoothDevice.EXTRA_DEVICE);

				// Add the name and address to an array adapter to show in a ListView
				mPairedDevicesArrayAdapter.add(device.getName() + "\n"	+ device.getAddress());
			} 

			else if (action.equals(SmartSetService.ACTION_CLEAR_NEW_DEVICE_LIST)) {
				mNewDevicesArrayAdapter.clear();
			}
			else if (action.equals(SmartSetService.ACTION_SHOW_SCANNING_STATUS)) {
				// Indicate scanning & create a progress bar
				setProgressBarIndeterminateVisibility(true);
				setTitle(R.string.title_scanning);
				// Each show replaces the stored dialog, and the completion actions dismiss only
				// the most recent one.
				progressDialog = ProgressDialog.show(context, "", "Scanning...");
			}
			else if (action.equals(SmartSetService.ACTION_SHOW_SCANNING_COMPLETED)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.title_scanning_completed);
				// progressDialog is null where no status broadcast reached this activity first.
				if (progressDialog != null) progressDialog.dismiss();
			}
			else if (action.equals(SmartSetService.ACTION_SHOW_CONNECTING_STATUS)) {
				// Indicate connecting in the title
				setProgressBarIndeterminateVisibility(true);
				setTitle(R.string.title_connecting);
				progressDialog = ProgressDialog.show(context, "", "Connecting to Acme device now...");
			}
			else if (action.equals(SmartSetService.ACTION_SHOW_CONNECTING_COMPLETED)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.title_connected);
				if (progressDialog != null) progressDialog.dismiss();
			}
			else if (action.equals(SmartSetService.ACTION_SHOW_CONNECTING_FAILED)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.title_connect_failed);
				// After a failure the adapter is switched off. The next onResume turns it back on
				// if it is in STATE_OFF.
				mBluetoothAdapter.disable();
				if (progressDialog != null) progressDialog.dismiss();
			}
			else if (action.equals(SmartSetService.ACTION_LOAD_DISPLAY_INFO_ACTIVITY)) {
				Intent startIntent = new Intent();
				startIntent.setClass(getApplicationContext(), DisplayInfoActivity.class);
				startActivity(startIntent);
			}
		}
	};
	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mDeviceClickListener
	= new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// The enable request returns before the adapter is on, which is why the post to the
			// service below is delayed.
			mBluetoothAdapter.enable();

			final ProgressDialog pdstartBT = ProgressDialog.show(DeviceSelectActivity.this, "", "Connecting to Acme device now.");

			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			// A Bluetooth MAC address such as 00:11:22:33:44:55 is 17 characters, and each row is
			// name + "\n" + address, so the address is the tail. For "Sensor\n00:11:22:33:44:55"
			// (length 24) this is substring(7).
			final String address = info.substring(info.length() - 17);

			// Wait for Bluetooth, then tell the service which device was selected
			Thread startBT = new Thread(new Runnable() {
				public void run() {
					try {
						// The wait runs off the UI thread while the adapter turns on. If the sleep
						// is interrupted the device is never posted, but the dialog is still
						// dismissed.
						Thread.sleep(5000);
						Bundle bd = new Bundle();
						bd.putString(SmartSetService.EVENT_DEVICE_SELECTED, address);
						if (mBound) mService.postGuiEvent(bd);
					} catch (InterruptedException e) {
					}
					pdstartBT.dismiss();
				}
			});
			startBT.start();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must be called before setContentView, which happens in onResume. It provides the
		// title-bar indicator toggled by the broadcast handlers.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Start the service
		Intent intent_start = new Intent(this, SmartSetService.class);
		// Starting the service as well as binding to it keeps it running when onPause unbinds.
		startService(intent_start);

		// Turn on Bluetooth.
		if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF)
			mBluetoothAdapter.enable();

		mBluetoothAdapter.getState();
		mBluetoothAdapter.getState();
		mBluetoothAdapter.getState();

		//Finally, we can show the device selection layout.
		setContentView(R.layout.device_select);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Initialize the array adapters
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		// The adapters are rebuilt on every resume, so both lists start empty and are refilled
		// from service broadcasts.
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Set up the "scan for devices" button
		Button btnScan = findViewById(R.id.button_scan_for_devices);
		btnScan.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Post an event to inform the thread to handle.
				Bundle bd = new Bundle();
				bd.putInt(SmartSetService.EVENT_CLICKED, R.id.button_scan_for_devices);
				if (mBound) mService.postGuiEvent(bd);
			}
		});

		// Bind to Service
		Intent intent = new Intent(this, SmartSetService.class);
		// mService is set only in onServiceConnected, and the scan button, menu and list clicks
		// post to it only once mBound is set there.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(SmartSetService.ACTION_ADD_TO_NEW_DEVICE_LIST);
		registerServiceReceiver(filter);

		// Register for broadcasts when a paired device is listed
		IntentFilter filter1 = new IntentFilter(SmartSetService.ACTION_ADD_TO_PAIRED_DEVICE_LIST);
		registerServiceReceiver(filter1);

		// Register for broadcasts when the new device list is cleared
		IntentFilter filter2 = new IntentFilter(SmartSetService.ACTION_CLEAR_NEW_DEVICE_LIST);
		registerServiceReceiver(filter2);

		IntentFilter filter3 = new IntentFilter(SmartSetService.ACTION_SHOW_SCANNING_STATUS);
		registerServiceReceiver(filter3);

		IntentFilter filter4 = new IntentFilter(SmartSetService.ACTION_SHOW_SCANNING_COMPLETED);
		registerServiceReceiver(filter4);

		IntentFilter filter5 = new IntentFilter(SmartSetService.ACTION_SHOW_CONNECTING_STATUS);
		registerServiceReceiver(filter5);

		IntentFilter filter6 = new IntentFilter(SmartSetService.ACTION_SHOW_CONNECTING_COMPLETED);
		registerServiceReceiver(filter6);

		IntentFilter filter7 = new IntentFilter(SmartSetService.ACTION_SHOW_CONNECTING_FAILED);
		registerServiceReceiver(filter7);

		IntentFilter filter8 = new IntentFilter(SmartSetService.ACTION_LOAD_DISPLAY_INFO_ACTIVITY);
		registerServiceReceiver(filter8);
	}

	/**
	 * From API 33 the receiver is registered not exported, so broadcasts from other apps do not
	 * reach it. Older releases use the two-argument form.
	 */
	private void registerServiceReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBcastReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// One unregister removes all nine filters added in onResume, so every resume is paired
		// with exactly one teardown.
		super.onPause();

		// Unregister broadcast listeners
		this.unregisterReceiver(mBcastReceiver);

		//Unbind the service
		unbindService(mConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_quit:
			//Post a message to thread GUI to handle it
			Bundle b = new Bundle();
			b.putInt(SmartSetService.EVENT_CLICKED, R.id.menu_quit);
			if (mBound) mService.postGuiEvent(b);

			// exit does not return, so the process ends here and the return below is never
			// reached.
			Runtime.getRuntime().exit(0);
			return true;

		default:
			return false;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens WelcomeActivity instead of finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent startIntent = new Intent();
			startIntent.setClass(getApplicationContext(), WelcomeActivity.class);
			startActivity(startIntent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
