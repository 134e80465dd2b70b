/*
 * Bridges a settings user interface and a Bluetooth device over an RFCOMM socket, with every
 * socket step running on one background looper thread. Activities bind through SmartSetBinder and
 * report clicks and lifecycle events to postGuiEvent, which either broadcasts UI actions or posts
 * messages, keyed by Message.arg1, to mChildHandler on ConnectionServiceThread. That thread opens
 * a socket, runs four queries in fixed order (device id, firmware version, battery, name),
 * broadcasts each parsed result and then closes the socket. Connection outcomes come back as
 * EVENT_* broadcasts that the service's own receiver turns into ACTION_* broadcasts for the
 * activities. mNewDevices, sDeviceID, the selected device and mChildHandler are shared between the
 * main thread and the connection thread.
 */
package brisavel.smartset;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class SmartSetService extends Service {
	/**
	 * Handed to every binding client; it exposes this service instance so activities can call
	 * postGuiEvent directly.
	 */
	private final IBinder mBinder = new SmartSetBinder();
	/**
	 * Captured once in onCreate and replayed by broadcastDeviceLists whenever the device select
	 * screen resumes.
	 */
	private Set<BluetoothDevice> mPairedDevices;
	/**
	 * Unbonded devices seen during the current scan; cleared when a new scan is started from the
	 * scan button.
	 */
	private ArrayList<BluetoothDevice> mNewDevices;
	/**
	 * Device chosen in the device list, kept so the GetInfo button can open the connection again
	 * without a fresh selection.
	 */
	BluetoothDevice device;

	
	/** Finite state machine inside the service */
	enum SmartSetState {
		/**
		 * The only state, so both postGuiEvent and the receiver act only while mState holds this
		 * value.
		 */
		SmartSet_STARTED,
	}
	
	/**
	 * Compile-time switch for the extra debug logs guarded by if (D).
	 */
	private static final boolean D = false;
	
	
	private static final boolean CUI =true;

	public static final String ACTION_PROGRESSDIALOG_FLAG = "SmartSetService.ActionProgressDialogFlag";

	public static final String ACTION_ADD_TO_PAIRED_DEVICE_LIST = "SmartSetService.ActionAddToPairedDeviceList";
	public static final String ACTION_ADD_TO_NEW_DEVICE_LIST = "SmartSetService.ActionAddToNewDeviceList";
	public static final String ACTION_CLEAR_NEW_DEVICE_LIST = "SmartSetService.ActionClearNewDeviceList";
	public static final String ACTION_LOAD_WELCOME_ACTIVITY = "SmartSetService.ActionLoadWelcomeActivity";
	public static final String ACTION_LOAD_DEVICE_SELECT_ACTIVITY = "SmartSetService.ActionLoadDeviceSelectActivity";

	public static final String ACTION_LOAD_DISPLAY_INFO_ACTIVITY= "SmartSetService.ActionLoadDisplayInfoActivity";
	
	public static final String ACTION_SHOW_CONNECTING_STATUS = "SmartSetService.ActionShowConnectingStatus";
	public static final String ACTION_SHOW_CONNECTING_COMPLETED = "SmartSetService.ActionShowConnectingCompleted";

	public static final String ACTION_SHOW_CONNECTING_FAILED = "SmartSetService.ActionShowConnectingFailed";


	public static final String ACTION_DISCONNECT_REQUEST = "SmartSetService.ActionDisconnectRequest";
	public static final String ACTION_SHOW_SCANNING_STATUS = "SmartSetService.ActionShowScanningStatus";
	public static final String ACTION_SHOW_SCANNING_COMPLETED = "SmartSetService.ActionShowScannigCompleted";

	public static final String EVENT_DEVICE_SELECT_ACTIVITY_RESUMED = "SmartSetService.DeviceSelectActivityResumed";
	public static final String EVENT_DEVICE_SELECT_ACTIVITY_PAUSED = "SmartSetService.DeviceSelectActivityPaused";

	public static final String EVENT_WELCOME_ACTIVITY_PAUSED = "SmartSetService.EventWelcomeActivityPaused";
	public static final String EVENT_WELCOME_ACTIVITY_RESUMED = "SmartSetService.EventWelcomeActivityResumed";
	public static final String EVENT_DISCONNECT_REQUEST_CONFIRMED = "SmartSetService.EventDisconnectRequestConfirmed";
	public static final String EVENT_READJUST_PARAMS_REQUEST_CONFIRMED = "SmartSetService.EventReadjustRequestConfirmed";	

	public static final String EVENT_CONNECTED = "SmartSetService.EventConnected";
	public static final String EVENT_CONNECTION_FAILED = "SmartSetService.EventConnectionFailed";
	public static final String EVENT_DISCONNECTED = "SmartSetService.EventDisconnected";
	public static final String EVENT_CLICKED ="SmartSetService.Clicked";
	public static final String EVENT_DEVICE_SELECTED = "SmartSetService.DeviceSelected";
	public static final String ACTION_WRITE_DEV_NAME = "SmartSetService.ACTION_WRITE_DEV_NAME";
	public static final String ACTION_GET_DEV_ID = "SmartSetService.ACTION_GET_DEV_ID";
	public static final String ACTION_GET_FW_VERSION = "SmartSetService.ACTION_GET_FW_VERSION";
	
	public static final String ACTION_GET_BATTERY_VOLTAGE= "SmartSetService.ACTION_GET_BATTERY_VOLTAGE";

	public static final String ACTION_GET_NEW_NAME = "SmartSetService.ACTION_GET_NEW_NAME";

	public static final String EXTRA_DEV_ID_VALUE = "SmartSetService.EXTRA_DEV_ID_VALUE";
	public static final String EXTRA_DEV_FW_VERSION_VALUE = "SmartSetService.EXTRA_DEV_FW_VERSION_VALUE";
	public static final String EXTRA_WRITE_DEV_NAME_VALUE= "SmartSetService.EXTRA_WRITE_DEV_NAME_VALUE";
	
	public static final String EXTRA_GET_BATTERY_VOLTAGE = "SmartSetService.EXTRA_GET_BATTERY_VOLTAGE";

	public static final String EXTRA_GET_NEW_NAME = "SmartSetService.EXTRA_GET_NEW_NAME";

	
	/** Variables */
	private static final String TAG = "SmartSetService";
	/**
	 * Written by CMD_GET_DEV_ID on the connection thread and read by CMD_GET_NEW_NAME to choose a
	 * fallback name, so the ID query must run first.
	 */
	private String sDeviceID;
	private String sUpdateDeviceName;
	
			
	/**
	 * Started in onCreate; its run method creates mChildHandler, so that handler exists only once
	 * the thread is running.
	 */
	private ConnectionServiceThread mConnectionServiceThread;
	private Handler mStreamHandler;
	private Handler mMainHandler=null;
	private Handler mChildHandler=null;		//	Handles requests on the connection thread
	/**
	 * Set only through changeState; both event dispatchers switch on it.
	 */
	private SmartSetState mState;
	private BluetoothAdapter mBTAdapter=null;
		
	/** Message codes handled by mChildHandler */
	public static final int ACTION_CONNECT_REQUEST 			= 0;
	public static final int ACTION_CONNECT_ABORT 				= 1;
	public static final int ACTION_START_STREAMING 			= 2;
	public static final int ACTION_SELECT_BAND 				= 3;
	public static final int ACTION_SELECT_DB 					= 4;
	public static final int ACTION_WRITE_CONFIG 				= 5;
	public static final int ACTION_LOAD_DEFAULT_PARAMS 		= 6;
	public static final int ACTION_LOAD_CONFIGURED_PARAMS 		= 7;
	public static final int ACTION_CLOSE_CONNECTION 			= 8;
	public static final int ACTION_UPDATE_DEV_NAME 	        = 9;

			
		
    /**
     * Local binder pattern: a client that binds in the same process casts the IBinder to this
     * class and calls getService.
     */
    public class SmartSetBinder extends Binder {
        SmartSetService getService() { return SmartSetService.this; }
    }
    
    /** 	 
	 * Gets the BT adapter, registers the BroadcastReceiver for discovery
	 * and connection events and starts the connection thread
     */
    public void onCreate() {
    	// Adapter and bonded set are read before receivers are registered so broadcastDeviceLists
    	// always finds mPairedDevices and mNewDevices initialised.
    	mBTAdapter = BluetoothAdapter.getDefaultAdapter();  
		mPairedDevices		= mBTAdapter.getBondedDevices();
		mNewDevices			= new ArrayList<BluetoothDevice>();
		
		/** Lists all paired devices in the console	 */
		if (D) {
			if (mPairedDevices.size() > 0) {
				for (BluetoothDevice device : mPairedDevices) {
					Log.i(TAG, "BT Paired to "+device.getAddress());
				}
			}
		}
		
		// System Bluetooth broadcasts for scan results and scan end are registered without the
		// not-exported flag so the platform can deliver them.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter); 
		IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter1);
       
		
        // The service's own events, broadcast by the connection thread, are registered as not
        // exported, so only broadcasts from this app reach the receiver.
        IntentFilter filter2 = new IntentFilter(SmartSetService.EVENT_CONNECTED);
        registerReceiver(mReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter filter3 = new IntentFilter(SmartSetService.EVENT_CONNECTION_FAILED);
        registerReceiver(mReceiver, filter3, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter filter4 = new IntentFilter(SmartSetService.EVENT_DISCONNECTED);
        registerReceiver(mReceiver, filter4, Context.RECEIVER_NOT_EXPORTED);
        
        IntentFilter filter5 = new IntentFilter(SmartSetService.ACTION_WRITE_DEV_NAME);
        registerReceiver(mReceiver, filter5, Context.RECEIVER_NOT_EXPORTED);
        
        // State is set before any event can be handled; the receiver and postGuiEvent ignore
        // events in any other state.
        changeState(SmartSetState.SmartSet_STARTED);	
		
		/**	Main Handler */
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

			}
		};
		
		// The looper thread must be started here because every connect, close and rename request
		// is posted to the handler it creates.
		mConnectionServiceThread = new ConnectionServiceThread();
		mConnectionServiceThread.start();
		
    }
    
    @Override
    public void onDestroy() {
    	// Receiver goes first so no further events trigger new requests while the connection is
    	// being shut down.
    	unregisterReceiver(mReceiver);
    	closeConnections();
    	// quitSafely lets the loop finish messages that are already due, so the close request
    	// queued just above still runs before the thread stops.
    	mChildHandler.getLooper().quitSafely();
    }
 
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        return mBinder;
    }

    private void changeState(SmartSetState newState) {
    	if (D) Log.i(TAG, "SmartSetService state changed to: "+newState.name());
		// Logs the transition only when D is true.
		mState = newState;  
    }
    private void broadcastDeviceLists() {
    	// Re-sends every paired device and every device found in the current scan, one broadcast
    	// per device, so a resumed device list can rebuild itself from scratch.
    	if (mPairedDevices.size() > 0) {
			for (BluetoothDevice device : mPairedDevices) {
				Intent myIntent = new Intent(ACTION_ADD_TO_PAIRED_DEVICE_LIST);
				myIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		    	SmartSetService.this.sendBroadcast(myIntent);
			}
		}
		
		/** And re-broadcasts any newly discovered devices	 */
		if (mNewDevices.size() > 0) {
			for (BluetoothDevice device : mNewDevices) {
				Intent myIntent = new Intent(ACTION_ADD_TO_NEW_DEVICE_LIST);
				myIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				SmartSetService.this.sendBroadcast(myIntent);
			}
		}
    }
    
	private void connectToDevice(BluetoothDevice device) {
		// The target device travels in the message Bundle under EXTRA_DEVICE and the request code
		// in arg1; the handler reads the device back with getParcelable.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
		msg.arg1 = ACTION_CONNECT_REQUEST;
		msg.setData(bundle);
		mChildHandler.sendMessage(msg);
	}
	
	private void reConnectToDevice() {
		// Sends the connect code with an empty Bundle, unlike connectToDevice, which puts the
		// device under EXTRA_DEVICE.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
  		msg.arg1 = ACTION_CONNECT_REQUEST;
  		msg.setData(bundle);
  		mChildHandler.sendMessage(msg);
  		
	}
		
	/**
	 *  This method is called to update device name.
	 *  Sends ACTION_UPDATE_DEV_NAME to mChildHandler, which writes
	 *  CMD_UPDATE_DEV_NAME to the device
	 */
	private void updateDevName(String sDeviceName) {
		
		Log.i(TAG,"CUI DEV NAME In update device name function=>"+sDeviceName);		
		
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		// The handler reads the name back under this same "DevKey" key, so both sides must agree
		// on it.
		bundle.putString("DevKey", sDeviceName);
  		msg.arg1 = ACTION_UPDATE_DEV_NAME;
  		msg.setData(bundle);
  		mChildHandler.sendMessage(msg);
  		
	}
	
	
	private void closeConnections() {
		// Posted rather than done inline so the socket is closed on the thread that owns it, after
		// any request already queued.
		Message msg = Message.obtain();
  		msg.arg1 = ACTION_CLOSE_CONNECTION;
  		mChildHandler.sendMessage(msg);
	}

	/** Looper thread that owns the Bluetooth socket and runs the
	 * device commands requested through mChildHandler */
	private class ConnectionServiceThread extends Thread {
		/**
		 * Socket, streams and device are touched only on this thread from the handler; each
		 * connect or rename request replaces them.
		 */
		private BluetoothSocket mSocket;
		private InputStream mInStream;
        private OutputStream mOutStream;
        private BluetoothDevice mDevice;
        
        /**
         * Write failures are swallowed, so callers get no signal that the bytes were not sent.
         */
        private void write(byte[] buffer) {
            try {
            	mOutStream.write(buffer);
            } catch (IOException e) { }
        }
		
		/**
		 * Returns the device from the most recent connect request, whether or not that connection
		 * succeeded.
		 */
		public BluetoothDevice getConnectedDevice() {
			return mDevice;
		}
		
		/**
		 * Close failures are ignored; the socket reference is kept either way.
		 */
		public void closeSocket() {
			try {
				mSocket.close();
			} catch (IOException e) { }
		}
		/**
		 * CMD_GET_DEV_ID
		 * @throws IOException
		 */
		public void CMD_GET_DEV_ID() throws IOException {
			
			
			Log.i(TAG,"CUI CMD_GET_DEV_ID() is running");
			
			// Four-byte request frame, written in full and flushed before the reply is read.
			byte[] sendCMD_GET_DEV_ID = {(byte) 0xFF,
											(byte) 0x00,
											(byte) 0x01, 
											(byte) 0x00};	
			mOutStream.write(sendCMD_GET_DEV_ID, 0, 4);
			mOutStream.flush();	
    		Log.i(TAG,"mOutStream.flush");

			/* Delay until the communication channel is ready. */ 
			try {sleep(100);
			} catch (InterruptedException e) { }
			Log.i(TAG,"byteRead");
			// Scratch buffer for the resync scan; only bytes up to the 255,0 pair are stored in
			// it.
			int[] byteRead = new int[1024*2];
			int[] byteReadHeader = new int[4];

			
			// 2. Read header
			for(int i=0;i!=-1;i++){
			// Reads one byte at a time until a 255 is followed by a 0; setting i to -2 makes the
			// loop's i++ give -1, which ends the loop, and the two bytes are kept as the first
			// half of the header.
			byteRead[i]=mInStream.read();
			if(byteRead[i]==0 && byteRead[i-1]==255){
	    		byteReadHeader[0]=byteRead[i-1];
	    		byteReadHeader[1]=byteRead[i] ;
	    		i=-2;}}
			Log.i(TAG,"CUI Received header 0 ="+byteReadHeader[0]);
    		Log.i(TAG,"CUI Received header 1 ="+byteReadHeader[1]);
	    	//3. Read length of payload and data
	    	for(int i=2;i<4;i++){
	    		// The next two bytes complete the four-byte header; the fourth is the payload
	    		// length.
	    		byteReadHeader[i]=mInStream.read();
	    		Log.i(TAG,"CUI Received header 2 3 =["+i+"]"+byteReadHeader[i]);
	    	}
	    	// Only the fourth header byte sets the payload size, so replies are at most 255 bytes;
	    	// the third byte is logged and otherwise ignored.
	    	int packetLength =byteReadHeader[3];
	    	int[] byteReadPayload=new int [ packetLength ];
	    	for(int i=0;i<packetLength ;i++){
	    		byteReadPayload[i]=mInStream.read();
	    		Log.i(TAG,"CUI Received payload data 4 5=["+i+"]"+byteReadPayload[i]);
	    	}	
	    	// Each payload byte becomes two lowercase hex digits, padded with a leading zero when
	    	// below 16.
	    	String sDevID_A = Integer.toHexString(byteReadPayload[0]);
	    	if(byteReadPayload[0]<16)
	    	{
	    		sDevID_A = "0" + sDevID_A;
	    	}
	    	String sDevID_B = Integer.toHexString(byteReadPayload[1]);
	    	
	    	if(byteReadPayload[1]<16)
	    	{
	    		sDevID_B = "0" + sDevID_B;
	    	}
	    	
	    	// Second byte first: a payload of 0x07, 0x00 gives "07" and "00", combined as "0007",
	    	// the form CMD_GET_NEW_NAME compares against.
	    	String sDevID = sDevID_B + sDevID_A;
	    	Log.i(TAG, "CUI Send ACTION_GET_DEV_ID =>" + sDevID);
	    	sDeviceID = sDevID;
    		
    		try { sleep(100);
			} catch (InterruptedException e) { }
    		
    		// The hex ID reaches the activities only through this broadcast, under
    		// EXTRA_DEV_ID_VALUE.
    		Intent intent = new Intent(ACTION_GET_DEV_ID);
    		intent.putExtra(EXTRA_DEV_ID_VALUE, sDevID);
        	sendBroadcast(intent);
        	
    		
        	Log.i(TAG,"CUI Send Intent ACTION_GET_DEV_ID");    		
    		

		}
		
		/**
		 * This method can send CMD_GET_FW_VERSION to get the firmware for the device
		 * @throws IOException
		 */
		public void CMD_GET_FW_VERSION() throws IOException {
			
			
			Log.i(TAG,"CUI VER " +" CMD_GET_FW_VERSION() is running");
			
			// Same four-byte frame shape as the ID request, differing only in the third byte.
			byte[] sendGET_FW_VERSION = {(byte) 0xFF,
											(byte) 0x00,
											(byte) 0x03, 
											(byte) 0x00};	
			mOutStream.write(sendGET_FW_VERSION, 0, 4);
			
			mOutStream.flush();
			

			/* Delay until the communication channel is ready. */ 
			try {sleep(100);
			} catch (InterruptedException e) { }
			Log.i(TAG,"CUI VER " + " after sendGET_FW_VERSION");
			int[] byteRead = new int[1024*2];
			int[] byteReadHeader = new int[4];

			
			// 2. Read header
			for(int i=0;i!=-1;i++){
			// Same 255,0 resync scan as in CMD_GET_DEV_ID, with each byte logged as it arrives.
			byteRead[i]=mInStream.read();
			Log.i(TAG,"CUI VER Received header 0 1 =["+i+"]"+byteRead[i]);
			if(byteRead[i]==0 && byteRead[i-1]==255){
	    		byteReadHeader[0]=byteRead[i-1];
	    		byteReadHeader[1]=byteRead[i] ;
	    		i=-2;}}
			Log.i(TAG,"CUI VER Received header 0 ="+byteReadHeader[0]);
    		Log.i(TAG,"CUI VER Received header 1 ="+byteReadHeader[1]);
	    	//3. Read length of payload and data
	    	for(int i=2;i<4;i++){
	    		byteReadHeader[i]=mInStream.read();
	    		Log.i(TAG,"CUI VER Received header 2 3 =["+i+"]"+byteReadHeader[i]);
	    	}
	    	int packetLength =byteReadHeader[3];
	    	int[] byteReadPayload=new int [ packetLength ];
	    	for(int i=0;i<packetLength ;i++){
	    		byteReadPayload[i]=mInStream.read();
	    		Log.i(TAG,"CUI VER Received payload data 4 5=["+i+"]"+byteReadPayload[i]);
	    	}	
	    	// Only the first payload byte gets zero padding; the second is used as plain hex.
	    	String sFwVer_A = Integer.toHexString(byteReadPayload[0]);
	    	if(byteReadPayload[0]<16)
	    	{
	    		sFwVer_A = "0" + sFwVer_A;
	    	}
	    	String sFwVer_B = Integer.toHexString(byteReadPayload[1]);
	       	
	    	// Payload 0x05, 0x01 gives "05" and "1", so the version string is "1.05"; 0x05, 0x10
	    	// would give "10.05".
	    	String sFwVer=sFwVer_B+"."+sFwVer_A;
	    	
	        	
	    	Log.i(TAG, "CUI VER ACTION_GET_FW_VERSION =>" + sFwVer);
    		
    		try { sleep(100);
			} catch (InterruptedException e) { }
    		
    		// Version string goes to the activities under EXTRA_DEV_FW_VERSION_VALUE.
    		Intent intent = new Intent(ACTION_GET_FW_VERSION);
    		intent.putExtra(EXTRA_DEV_FW_VERSION_VALUE, sFwVer);
        	sendBroadcast(intent);
        	
    		
        	Log.i(TAG, "CUI Send Intent EXTRA_DEV_FW_VERSION_VALUE");    		
    		
    		
    		
		}
		
		/**
		 * The following code is used to get battery voltage from the device.
		 */
		public void CMD_GET_BATTERY() throws IOException {
		Log.i(TAG,"CUI CMD_GET_BATTERY is running");


		
		// Battery request, written and flushed before the 100 ms wait and the header scan below.
		byte[] sendGET_BATTERY = 	{(byte) 0xFF,
										(byte) 0x00,
										(byte) 0x08, 
										(byte) 0x00};
		mOutStream.write(sendGET_BATTERY, 0, 4);			
		mOutStream.flush();	
	
		  try { sleep(100);
		  } catch (InterruptedException e) { }
		  Log.i(TAG,"CUI CMD_GET_BATTERY after sendGET_FW_VERSION");
		  int[] byteRead = new int[1024*2];
		  int[] byteReadHeader = new int[4];
		
		  //2. Read header
		  for(int i=0;i!=-1;i++){
			  // Resyncs on the 255,0 pair exactly as the other queries do.
			  byteRead[i]=mInStream.read();
			  Log.i(TAG,"CUI CMD_GET_BATTERY Received header 0and1 =["+i+"]"+byteRead[i]);
		  if(byteRead[i]==0 && byteRead[i-1]==255){
		  		byteReadHeader[0]=byteRead[i-1];
		  		byteReadHeader[1]=byteRead[i] ;
		  		i=-2;}}
		  Log.i(TAG,"CUI CMD_GET_BATTERY Received header 0 ="+byteReadHeader[0]);
		  Log.i(TAG,"CUI CMD_GET_BATTERY Received header 1 ="+byteReadHeader[1]);
		  //3. Read length of payload and data
		  for(int i=2;i<4;i++){
		  	byteReadHeader[i]=mInStream.read();
		  	Log.i(TAG,"CUI CMD_GET_BATTERY Received header 2 3 =["+i+"]"+byteReadHeader[i]);
		  	}
		  // The payload needs at least two bytes, since both are read below as the raw reading.
		  int packetLength =byteReadHeader[3];
		  int[] byteReadPayload=new int [ packetLength ];
		  for(int i=0;i<packetLength ;i++){
		  	byteReadPayload[i]=mInStream.read();
		  	Log.i(TAG,"CUI CMD_GET_BATTERY Received payload data 4 5=["+i+"]"+byteReadPayload[i]);
		  	}		
	
		// Both bytes are zero-padded here so the four-digit hex string parses as one 16-bit value.
		String sBattery_A = Integer.toHexString(byteReadPayload[0]);
		String sBattery_B = Integer.toHexString(byteReadPayload[1]);
		
		if(byteReadPayload[0]<16)
		{
			sBattery_A="0"+sBattery_A;
		}

		
		if(byteReadPayload[1]<16)
		{
			sBattery_B="0"+sBattery_B;				  
		}	    	
			
		// Second byte is the high byte: payload 0x33, 0x0D gives "0d" + "33" = "0d33".
		String sBattVol = sBattery_B+sBattery_A;
		// Parsing "0d33" in base 16 gives 3379, stored as a float for the percentage math.
		float fVoltage = Integer.parseInt(sBattVol, 16);
		
		Log.i(TAG,"CUI CMD_GET_BATTERY Voltage=>"+fVoltage);
	
		float fTempPrecentage;
		// These two bounds define the 100 percent and the lowest end of the linear scale below.
		float fFullBattVol = 3724;
		float fEmptyBattVol = 3034;
		// Readings at or above the upper bound show 100 percent; at or below the lower bound they
		// show 1 percent rather than 0.
		if(fVoltage>=fFullBattVol)
		{
			fTempPrecentage = 1;
		}
		else if(fVoltage<=fEmptyBattVol)
		{
			fTempPrecentage = 0.01f;
		}
		
		else
		{
			// Linear scale between the bounds: 3379 gives (3379 - 3034) / (3724 - 3034) = 345 /
			// 690 = 0.5.
			fTempPrecentage= (fVoltage-fEmptyBattVol)/(fFullBattVol-fEmptyBattVol);
		}
	
		
		// The cast truncates, so 0.5 becomes 50 and 0.999 becomes 99; the result is sent as text
		// such as "50%".
		int iBatteryPrecentage = (int)(fTempPrecentage*100);	
	
		
		String sBatteryPrecentage =Integer.toString(iBatteryPrecentage)+"%";
		Log.i(TAG,"CUI CMD_GET_BATTERY Precentage=>"+sBatteryPrecentage);
	
		try { sleep(50);
		} catch (InterruptedException e) { }
		
		// Percentage text, not the raw reading, is what the activities receive under
		// EXTRA_GET_BATTERY_VOLTAGE.
		Intent intent = new Intent(ACTION_GET_BATTERY_VOLTAGE);
		intent.putExtra(EXTRA_GET_BATTERY_VOLTAGE, sBatteryPrecentage);
		sendBroadcast(intent);
		
		Log.i(TAG,"CUI Send Intent EXTRA_GET_BATTERY_VOLTAGE="+sBatteryPrecentage);
		
	}
		
		/**
		 * The following code is used to get the device name from the device.
		 * Falls back to the model name derived from sDeviceID if the name is empty.
		 */
		public void CMD_GET_NEW_NAME() throws IOException {
			Log.i(TAG,"CUI CMD_GET_NEW_NAME() is running");
			
			
			// Name request, sent with the same four-byte frame shape as the other queries.
			byte[] sendGET_NEW_NAME = {(byte) 0xFF,
											(byte) 0x00,
											(byte) 0x06, 
											(byte) 0x00};
			mOutStream.write(sendGET_NEW_NAME, 0, 4);			
			mOutStream.flush();	
		
			  try { sleep(100);
			  } catch (InterruptedException e) { }
			  Log.i(TAG,"CUI CMD_GET_NEW_NAME after sendGET_FW_VERSION");
			  int[] byteRead = new int[1024*2];
			  int[] byteReadHeader = new int[4];
			
			  //2. Read header
			  for(int i=0;i!=-1;i++){
				  // Same 255,0 resync scan before the length byte is read.
				  byteRead[i]=mInStream.read();
				  Log.i(TAG,"CUI CMD_GET_NEW_NAME Received header 0 1 =["+i+"]"+byteRead[i]);
			  if(byteRead[i]==0 && byteRead[i-1]==255){
			  		byteReadHeader[0]=byteRead[i-1];
			  		byteReadHeader[1]=byteRead[i] ;
			  		i=-2;}}
			  Log.i(TAG,"CUI CMD_GET_NEW_NAME Received header 0 ="+byteReadHeader[0]);
			  Log.i(TAG,"CUI CMD_GET_NEW_NAME Received header 1 ="+byteReadHeader[1]);
			  //3. Read length of payload and data
			  for(int i=2;i<4;i++){
			  	byteReadHeader[i]=mInStream.read();
			  	Log.i(TAG,"CUI CMD_GET_NEW_NAME Received header 2 and 3 =["+i+"]"+byteReadHeader[i]);
			  	}
			  int packetLength =byteReadHeader[3];
			  int[] byteReadPayload=new int [ packetLength ];
			  // Each payload byte is kept both as an int and as the char with the same code point,
			  // so 0x41 becomes 'A'.
			  char[] cByteReadPayload = new char [packetLength];
			  String sNewDeviceName="";
			  // The name is built by appending one char per byte, so a zero length leaves it as
			  // the empty string set just above.
			  for(int i=0;i<packetLength ;i++){
			  	byteReadPayload[i]=mInStream.read();
			  	cByteReadPayload[i]=(char)byteReadPayload[i];
			  	sNewDeviceName = sNewDeviceName + Character.toString(cByteReadPayload[i]) ;
			  	Log.i(TAG,"CUI CMD_GET_NEW_NAME Received payload data after4=["+i+"]"+byteReadPayload[i]);
			  	}		
		
		Log.i(TAG,"CUI CMD_GET_NEW_NAME Received new device name=>"+sNewDeviceName);
		Log.i(TAG,"CUI Global sDeviceID="+sDeviceID);
		
		// ID strings in the lowercase, zero-padded form CMD_GET_DEV_ID produces, so "000a" must
		// stay lowercase to match.
		String HBC200DEVICEID="0007";
		String HBC100PDEVICEID="0004";
		String HBC200HDDEVICEID="000a";
		String HBC150PDEVICEID="000b";
		 
		
		// A fallback model name is used only when the device returned an empty name and sDeviceID
		// matches one of the four IDs; otherwise the received name, possibly empty, is sent
		// unchanged.
		if(sNewDeviceName.isEmpty() && sDeviceID.equals(HBC200DEVICEID))
		{
			sNewDeviceName="BRISAVEL HBC200";
		}
		
		else if(sNewDeviceName.isEmpty() && sDeviceID.equals(HBC100PDEVICEID))
		{
			sNewDeviceName="HBC100 PLUS";
		}
		
		else if(sNewDeviceName.isEmpty() && sDeviceID.equals(HBC200HDDEVICEID))
		{
			sNewDeviceName="HBC200 HD";
		}
		
		else if(sNewDeviceName.isEmpty() && sDeviceID.equals(HBC150PDEVICEID))
		{
			sNewDeviceName="HBC150 PLUS";
		}
		
		try { sleep(50);
		} catch (InterruptedException e) { }		
		
		
		// Name goes to the activities under EXTRA_GET_NEW_NAME.
		Intent intent = new Intent(ACTION_GET_NEW_NAME);
		intent.putExtra(EXTRA_GET_NEW_NAME, sNewDeviceName);
		sendBroadcast(intent);
		
		Log.i(TAG,"CUI Send Intent ACTION_GET_NEW_NAME");
		
	}
		
		@Override
		public void run () {
			// Names the thread so it can be told apart in logs and thread dumps.
			this.setName("ConnectionServiceThread");
			// prepare must run before the Handler is created so the handler binds to this thread's
			// looper and not the main one.
			Looper.prepare();
			// Assigned from this thread into the outer field; every request method posts to it, so
			// requests run one at a time in posting order.
			mChildHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Requests are told apart by arg1; what is left at zero by Message.obtain, so
					// only arg1 carries the code.
					switch (msg.arg1) {
					case ACTION_CONNECT_REQUEST:					
						
						// The device must be in the message under EXTRA_DEVICE; connectToDevice
						// puts it there.
						mDevice = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
			        	mSocket = null;
			    		mInStream = null;
			    		mOutStream = null;	    						        
			        	try {
			    			// Opens an insecure RFCOMM socket on channel 5 through reflection
			        	    Method m = mDevice.getClass().getMethod(
			        	        "createInsecureRfcommSocket", new Class[] {int.class});
			        	    // Looks up createInsecureRfcommSocket by reflection and calls it with
			        	    // channel 5, giving a socket that is not yet connected.
			        	    mSocket = (BluetoothSocket) m.invoke(mDevice, 5);
			        	    
			        	    Log.i(TAG, "Close old connection "+mSocket.isConnected());
					    	// A socket just created is not connected, so this close branch runs
					    	// only if isConnected reports otherwise.
					    	if(mSocket.isConnected()==true) {
					    		mSocket.close();
					    	}
			        	    // connect blocks this looper thread, so other requests wait until it
			        	    // returns or throws.
			        	    mSocket.connect();
					    	mInStream = mSocket.getInputStream();
				    		mOutStream = mSocket.getOutputStream();
				    		Log.i(TAG,"CUI Connected to = "+mDevice.getAddress());
				    		// EVENT_CONNECTED goes to this service's own receiver, which turns it
				    		// into the UI actions that show the info screen.
				    		Intent myIntent = new Intent(EVENT_CONNECTED);
		    				myIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
		    				SmartSetService.this.sendBroadcast(myIntent);	
		    				// 800 ms pause between announcing the connection and sending the first
		    				// query.
		    				sleep(800);
		    				
		    				// Fixed order: the ID query stores sDeviceID, which the name query
		    				// later needs for its fallback name.
		    				CMD_GET_DEV_ID();
		    				
		    				sleep(50);
		    				
		    				CMD_GET_FW_VERSION();
		    				sleep(50);
		    				CMD_GET_BATTERY();
		    				sleep(50);
		    				CMD_GET_NEW_NAME();
		    				sleep(50);
		    				
		    				 	    				
		    				// Only the input stream is closed here; the socket itself is closed
		    				// after the 2 second wait below.
		    				mInStream.close();
			    			
			    		} catch (Exception e) {
			    			// Any failure in connecting, reflection or the four queries lands
			    			// here; the partly opened socket is closed and the failure is
			    			// broadcast with the device.
			    			if(mSocket != null)
			    			{
			    			try {
			    				mSocket.close();
			    			} catch (IOException e1) { }
			    			}
			    			mSocket = null;
			    			mInStream = null;
				    		mOutStream = null;		
			    			// Picked up by the receiver and turned into
			    			// ACTION_SHOW_CONNECTING_FAILED for the activities.
			    			Intent myIntent = new Intent(EVENT_CONNECTION_FAILED);
			    			myIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
			    			SmartSetService.this.sendBroadcast(myIntent);
			    		}
			        	try { 
	    					// Holds this thread 2 seconds before closing, so a request queued
	    					// meanwhile runs only after this pause.
	    					sleep(2000);
			    		} catch (InterruptedException e) { }
			    		// Runs after success and after failure alike, so the socket is closed at
			    		// the end of every connect request.
			    		if(mSocket!=null)
			    		{
		    			try {
	    					mSocket.close();
	    				} catch (IOException e) {
	    					mSocket = null;
	    				}
			    		}
	    				Log.i(TAG, "CUI Disconnected.");  
						break;
						
					case ACTION_CLOSE_CONNECTION:

						// Closing the connection: first flush the data, then close the stream,
						// then close the socket
						Log.i(TAG, "closing socket");							
						try { 
							// Skipped when no connection has set up an output stream yet;
							// otherwise flush, wait 100 ms, then close the stream and the socket.
							if (mOutStream != null) {
							mOutStream.flush();
		    				sleep(100);
		    				mOutStream.close();
		    				mSocket.close();
							}
						} catch(IOException | InterruptedException e) { }
						Log.i(TAG, "socket closed");
						break;
						
					case ACTION_UPDATE_DEV_NAME:
						
						Log.i(TAG,  "CUI DEV NAME "+"ACTION_UPDATE_DEV_NAME."); 								
					
						// Name from updateDevName, read under the same "DevKey" key it was stored
						// with.
						String sChangeDevName = msg.getData().getString("DevKey");
						
						// An empty name is replaced with a default before it is encoded.
						if(sChangeDevName.length()<1)
						{
							sChangeDevName = "BRISAVEL HBC200";
						}
						
						
						
						Log.i(TAG,  "CUI DEV NAME "+"In ACTION_UPDATE_DEV_NAME receive<="+sChangeDevName);
						
						// getBytes uses the default charset, so the frame length counts encoded
						// bytes, not characters.
						byte[] DevName = sChangeDevName.getBytes();
						// Renaming reuses mDevice from the most recent connect request, so a
						// device must have been selected first.
						Log.i(TAG,  "CUI DEV NAME "+"Trying to reconnect bdaddr="+ mDevice.getAddress()); 
			    		
			    		// A fresh socket is opened for the rename, separate from the one the
			    		// connect request closed.
			    		mSocket = null;
			    		mInStream = null;
			    		mOutStream = null;	    						        
			        	try {
			    			// Opens an insecure RFCOMM socket on channel 5 through reflection
			        	    Method m = mDevice.getClass().getMethod(
			        	        "createInsecureRfcommSocket", new Class[] {int.class});
			        	    mSocket = (BluetoothSocket) m.invoke(mDevice, 5);
			        	
			        	    if (D) Log.i(TAG, "CUI");
					    	mSocket.connect();
					    	Log.i(TAG,  "CUI "+"update DevName connection connected to :"+ mDevice.getAddress());											    				    		
				    		
					    	mInStream = mSocket.getInputStream();
				    		mOutStream = mSocket.getOutputStream();
				    				
							// Header: 0xFF, 0x00, command 0x05, name length
							byte [] CMD_UPDATE_DEV_NAME_Header = new byte[4];
							CMD_UPDATE_DEV_NAME_Header[0]=(byte)0xFF;
							CMD_UPDATE_DEV_NAME_Header[2]=(byte)0x05;
							// The cast keeps the low 8 bits of the length; byte 1 stays 0 from
							// array initialisation.
							CMD_UPDATE_DEV_NAME_Header[3]=(byte)DevName.length;
							
							 // Frame is header then name: "ABC" gives FF 00 05 03 followed by its
							 // three bytes, seven bytes in all.
							 byte[] combinedCMD_UPDATE_DEV_NAME = new byte[CMD_UPDATE_DEV_NAME_Header.length + DevName.length];
							 
							 Log.i(TAG,  "CUI DEV NAME "+"header lenth= "+CMD_UPDATE_DEV_NAME_Header.length+
										 								"DevName length= "+DevName.length);
							 	
							 
							 // Indexes below 4 copy the header; later ones copy the name shifted
							 // back by the header length.
							 for (int i = 0; i < combinedCMD_UPDATE_DEV_NAME.length; ++i)
							 {
								    if(i<CMD_UPDATE_DEV_NAME_Header.length)
								    {
								    	combinedCMD_UPDATE_DEV_NAME[i] = CMD_UPDATE_DEV_NAME_Header[i];
								    }
								    else
								    {
								    	combinedCMD_UPDATE_DEV_NAME[i] = DevName[i-CMD_UPDATE_DEV_NAME_Header.length];
								    }
							    
							    Log.i(TAG,  "CUI DEV NAME "+"Byte sent to HBC200 count ==>"+i+" Value=> "+combinedCMD_UPDATE_DEV_NAME[i]);
							 }								 
							 Log.i(TAG,  "CUI DEV NAME "+"combinedCMD_UPDATE_DEV_NAME length "+combinedCMD_UPDATE_DEV_NAME.length);							
							 // Whole frame written in one call, followed by short pauses around
							 // the flush before the stream and socket are closed.
							 mOutStream.write(combinedCMD_UPDATE_DEV_NAME, 0, combinedCMD_UPDATE_DEV_NAME.length);
							 sleep(50);							 
							 mOutStream.flush();
							 Log.i(TAG,  "CUI DEV NAME "+"CMD_UPDATE_DEV_NAME is sent to HBC200");
							 sleep(50);							 
			    			 mOutStream.close();
			    			 mSocket.close();
			    			 Log.i(TAG,  "CUI "+"update DevName connection disconnected");
						}
				    		catch (Exception e) {
			    			// Failed renames close the socket and report EVENT_CONNECTION_FAILED
			    			// just like a failed connect.
			    			if(mSocket != null)
			    			{
			    			try {
			    				mSocket.close();
			    			} catch (IOException e1) { }
			    			}
			    			Intent myIntent = new Intent(EVENT_CONNECTION_FAILED);
			    			myIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
			    			SmartSetService.this.sendBroadcast(myIntent);
			    		}
						
						break;				
												
					}
				}
			};
			// Blocks this thread processing requests until onDestroy quits the looper.
			Looper.loop();
		}
	} 

   
    /**
     * Receives UI events as a Bundle: a non-zero EVENT_CLICKED int names the clicked view, while a
     * zero click id means one of the other event keys is set instead.
     */
    public void postGuiEvent(Bundle event) {
  		
    	switch (mState) {
    	case SmartSet_STARTED:
    		// getInt returns 0 for a missing key, which routes non-click events to case 0.
    		int id = event.getInt(EVENT_CLICKED);
    		switch(id) {
    		
    		// Start on the welcome screen just asks the UI to open the device select screen.
    		case (R.id.button_welcome_start): {
    			Intent intent = new Intent(ACTION_LOAD_DEVICE_SELECT_ACTIVITY);
    			sendBroadcast(intent);
        		break;
    		}
    		
    		// A new scan first clears the stored list and tells the UI to clear its list, so
    		// results from an older scan are not shown twice.
    		case (R.id.button_scan_for_devices): {
    			mNewDevices.clear();
    			Intent intent1 = new Intent(ACTION_CLEAR_NEW_DEVICE_LIST);
    			sendBroadcast(intent1);
    			Intent intent2 = new Intent(ACTION_SHOW_SCANNING_STATUS);
    			sendBroadcast(intent2);
    			// Results arrive asynchronously as ACTION_FOUND broadcasts to mReceiver, and the
    			// end as ACTION_DISCOVERY_FINISHED.
    			mBTAdapter.startDiscovery();
    			break;
    		}
    		
    		// Only logged here; the rename itself starts from the ACTION_WRITE_DEV_NAME broadcast
    		// handled by the receiver.
    		case (R.id.button_updateDevName):    				
    							
					Log.i(TAG, "CUI DEV NAME button_updateDevName in Services clicked");    				
                 	break;
                    
    		case (R.id.button_Disconnect):    				
    							
					Log.i(TAG, "CUI button_Disconnect in Services clicked");    				
					
					// Queues a close on the connection thread; it runs after any request already
					// queued there.
					closeConnections();					
                 	break;              
                    
    		
    		case (R.id.button_GetInfo):    				
					Log.i(TAG, "CUI  button_GetInfo in Services clicked");    				    			   						  				
					// Reconnects to the last selected device and reruns all four queries.
					connectToDevice(device);    		
                 	break;
    		
    		// Stops the service; onDestroy then unregisters the receiver and shuts down the
    		// connection thread.
    		case (R.id.menu_quit):
    			stopSelf();
    			break;
    			
    		case 0:
    			/**
    			 * Communication status (DeviceSelectActivity.class -> Service)
    			 */
    			if (event.getInt(EVENT_DEVICE_SELECT_ACTIVITY_RESUMED) != 0) {
    				// Checked first, so a Bundle with several of these keys only triggers the list
    				// replay.
    				broadcastDeviceLists();        			
    			} 
    			/**
    			 * Communication status (DeviceListStringArrayAdapter.class -> Service)
    			 */
    			else if (event.getString(EVENT_DEVICE_SELECTED) != null) {
    				// The selection carries the device address as a string, turned back into a
    				// device through the adapter.
    				device = mBTAdapter.getRemoteDevice(event.getString(EVENT_DEVICE_SELECTED));
    				connectToDevice(device);
    				// Connection progress is shown right away; the result comes later through
    				// EVENT_CONNECTED or EVENT_CONNECTION_FAILED.
    				Intent intent = new Intent(ACTION_SHOW_CONNECTING_STATUS);
    				sendBroadcast(intent);   				
    			}
    			/**
    			 * Communication status (DisplayInfoActivity.class -> Service)
    			 *  */
    			else if (event.getInt(EVENT_DISCONNECT_REQUEST_CONFIRMED) != 0) {
    				
    				/**	Close the connection */
        			closeConnections();
        			
        			/** Load device select activity */
        			Intent intent = new Intent(ACTION_LOAD_DEVICE_SELECT_ACTIVITY);
        			// After the close is queued, the UI is sent back to device selection without
        			// waiting for the socket to close.
        			sendBroadcast(intent);    				
    			}
    			break;
    		default: break;
    		}
    		break;
   
    	default: break; 	
    	}
  
    }
    
    
    /**
	 * Handles device discovery results, connection events
	 * and device name write requests
	 */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Events are handled only in the started state; the switch has no other case.
    		switch (mState) {
    		
    		case SmartSet_STARTED:
    			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            		// Get the BluetoothDevice object from the Intent
            		Log.i(TAG, "CUI BroadcastReceiver");
            		
            		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            		// Bonded devices are already listed from mPairedDevices, so only unbonded ones
            		// are added to the new device list.
            		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            			mNewDevices.add(device);
            			
            			/* Announce the newly found device */
            			Intent myIntent = new Intent(SmartSetService.ACTION_ADD_TO_NEW_DEVICE_LIST);
            			myIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            	    	SmartSetService.this.sendBroadcast(myIntent);	     			
            			
            		}
            	} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            		// Tells the UI that scanning has ended so it can drop its scanning indicator.
            		Intent intent1 = new Intent(ACTION_SHOW_SCANNING_COMPLETED);
            		sendBroadcast(intent1);
            	}	
            	else if (EVENT_CONNECTED.equals(action)) {                
					// Connection success from the connection thread becomes two UI actions: stop
					// the progress display, then open the info screen.
					Intent intent1 = new Intent(ACTION_SHOW_CONNECTING_COMPLETED);
	    			sendBroadcast(intent1);
        			
        			Intent intent2 = new Intent(ACTION_LOAD_DISPLAY_INFO_ACTIVITY);
        			sendBroadcast(intent2);
            	}  	
            	else if (EVENT_CONNECTION_FAILED.equals(action)) {                
					// Connection failure from either the connect or the rename path becomes one UI
					// action.
					Intent intent2 = new Intent(ACTION_SHOW_CONNECTING_FAILED);
        			sendBroadcast(intent2);					
            	}
            	else if (ACTION_WRITE_DEV_NAME.equals(action)) 
            	{
            		
            		Log.i(TAG,"ACTION_WRITE_DEV_NAME in service received");
            		
            		// The new name is kept in sUpdateDeviceName and then handed to the connection
            		// thread through updateDevName.
            		sUpdateDeviceName= intent.getExtras().getString(EXTRA_WRITE_DEV_NAME_VALUE);
            		Log.i(TAG, "Received EXTRA_WRITE_DEV_NAME_VALUE = "+sUpdateDeviceName);
            		
            		updateDevName(sUpdateDeviceName);
            	}
            	
    			break;
    		
    		}
    		
    	}
    	
    };
 
}
