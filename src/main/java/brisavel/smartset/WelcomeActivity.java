/*
 * Shows the launcher screen and relays its two button taps to SmartSetService over a bound
 * connection. onResume starts and binds the service and registers a receiver for the service's
 * request to open the device list; onPause unregisters and unbinds, so the two must stay paired. A
 * tap made before onServiceConnected sets mBound is not sent, though Exit still ends the process.
 */
package brisavel.smartset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;

/**
 * The launcher screen. Its Start button asks SmartSetService for the device list, which the
 * service answers with ActionLoadDeviceSelectActivity; its Exit button quits the app.
 */
public class WelcomeActivity extends Activity {

	SmartSetService mService;
	/**
	 * Guards every use of mService; it is false until onServiceConnected runs, and only
	 * onServiceDisconnected sets it back.
	 */
	boolean mBound = false;

	// Opens DeviceSelectActivity when the service asks for it
	private final BroadcastReceiver mBcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onResume admits only this action, so this check matters
			// only if that filter gains more actions.
			if (intent.getAction().equals(SmartSetService.ACTION_LOAD_DEVICE_SELECT_ACTIVITY)) {
				Intent startIntent = new Intent();
				startIntent.setClass(getApplicationContext(), DeviceSelectActivity.class);
				startActivity(startIntent);
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for the binder that SmartSetService hands out in the same
			// process.
			SmartSetService.SmartSetBinder binder = (SmartSetService.SmartSetBinder) service;
			mService = binder.getService();
			mBound = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		Button btnStart = findViewById(R.id.button_welcome_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bd = new Bundle();
				bd.putInt(SmartSetService.EVENT_CLICKED, R.id.button_welcome_start);
				if (mBound) mService.postGuiEvent(bd);
			}
		});

		Button btnExit = findViewById(R.id.button_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bd = new Bundle();
				// Sends the menu_quit id rather than button_exit, so the service handles Exit as
				// its quit event; LaunchTest expects the service to have stopped itself by the
				// time Runtime.exit is reached.
				bd.putInt(SmartSetService.EVENT_CLICKED, R.id.menu_quit);
				if (mBound) mService.postGuiEvent(bd);
				Runtime.getRuntime().exit(0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Start the service, so that it outlives the binding
		startService(new Intent(this, SmartSetService.class));

		IntentFilter filter = new IntentFilter(SmartSetService.ACTION_LOAD_DEVICE_SELECT_ACTIVITY);
		// From API 33 a receiver registered at runtime takes an export flag, and
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBcastReceiver, filter);
		}

		bindService(new Intent(this, SmartSetService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes both registrations made in onResume; unregistering a receiver that is not
		// registered throws, so each pause must follow a resume.
		unregisterReceiver(mBcastReceiver);
		unbindService(mConnection);
	}
}
