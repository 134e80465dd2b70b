/*
 * Shows a connected device's model, firmware version and battery voltage, and lets the user rename
 * it by exchanging messages with SmartSetService in both directions. User actions go out as GUI
 * event bundles through the bound service's postGuiEvent, or as broadcasts limited to this
 * package. Results come back as broadcasts that mBcastReceiver writes into the layout's text
 * views. onResume starts and binds the service and registers the receiver, and onPause undoes
 * both, so the receiver only acts while the activity is in the foreground. Each long action shows
 * a ProgressDialog held in the shared field pd, which a worker thread dismisses after a fixed
 * delay whether or not a reply has arrived.
 */
package brisavel.smartset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class DisplayInfoActivity extends Activity {

	// Debugging
	private static final String TAG = "DisplayInfoActivity";
    /**
     * Debug switch; CUI takes the same value at compile time.
     */
    private static final boolean D = false;
    private static final boolean CUI = D;
	
    /**
     * Assigned only in onServiceConnected, so it is null until the first binding completes; the
     * click handlers and the menu check mBound before using it.
     */
    SmartSetService mService;
    
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; it guards the
     * postGuiEvent calls made from the click handlers and the menu.
     */
    boolean mBound = false;
	
	/**
	 * Latest values taken from the service's broadcasts; each UI runnable reads its field when it
	 * runs, not when the broadcast arrived.
	 */
	private String sDev_ID;
	private String sFw_Ver;
	private String sBatteryVoltage;
    private String sNewDeviceName;
    /**
     * Reused for whichever text view is being updated; every runnable looks its view up again
     * before writing to it.
     */
    private TextView tDeviceModel;
    EditText mEdit;
	/**
	 * Shared by all three buttons: each click replaces it with a new dialog, and each worker
	 * thread dismisses whatever dialog the field holds when its delay ends.
	 */
	private ProgressDialog pd = null; 

	/**
	 * Dispatches on the intent action; only the actions registered in onResume reach it, and only
	 * between onResume and onPause.
	 */
	private final BroadcastReceiver mBcastReceiver = new BroadcastReceiver(){           
		public void onReceive(Context context, Intent intent) {                     
   			String action = intent.getAction(); 
   									 
   			if( action.equals(SmartSetService.ACTION_LOAD_DEVICE_SELECT_ACTIVITY) == true ){
	 	  	    // Launch the DeviceSelectActivity
	 	  	    Intent serverIntent = new Intent();
				serverIntent.setClass(context, DeviceSelectActivity.class);
				startActivity(serverIntent); 
   			} 		
			if( action.equals(SmartSetService.ACTION_LOAD_WELCOME_ACTIVITY) == true ){
				// Go back to the WelcomeActivity
 	  			Intent serverIntent = new Intent();
				serverIntent.setClass(context, WelcomeActivity.class);
				startActivity(serverIntent);
			}   		 
			else if (action.equals(SmartSetService.ACTION_GET_DEV_ID)) { 
				sDev_ID = intent.getStringExtra(SmartSetService.EXTRA_DEV_ID_VALUE);  
				// Maps the device ID string to a fixed model label; for example "0009" takes the
				// sixth branch. Any ID not listed, including a different letter case such as
				// "000A", falls through to the Unsupported Device label, because equals is
				// case-sensitive.
				if (sDev_ID.equals("0007") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() {  		      	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC200");
					      }
		          	});
				}
				else if (sDev_ID.equals("0004") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() { 			      	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC100 PLUS");
					      }
		          	});
				} else if (sDev_ID.equals("0005") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() { 		      	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC120 PLUS");
					      }
		          	});
				} else if (sDev_ID.equals("0006") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() { 		      		   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC130 PLUS");
					      }
		          	});
				} else if (sDev_ID.equals("0008") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() { 		      	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC220 PLUS");
					      }
		          	});
				} else if (sDev_ID.equals("0009") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() {       	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC230 BIKE");
					      }
		          	});
				} else if (sDev_ID.equals("000a") == true) { 
				   	runOnUiThread(new Runnable() { 
				      	  public void run() {       	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC200 HD");
					      }
		          	});
				} 
				else if (sDev_ID.equals("000b") == true) {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() { 			      	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("BRISAVEL HBC150 PLUS");
					      }
		          	});
				} else {
				   	runOnUiThread(new Runnable() { 
				      	  public void run() {     	   
					          tDeviceModel = findViewById(R.id.deviceModel_text2);
					          tDeviceModel.setText("Unsupported Device");
					      }
		          	});
				}		    		      						    			    		
			} 
			else if (action.equals(SmartSetService.ACTION_GET_FW_VERSION)) { 
				// The firmware version text is shown exactly as received, with no formatting.
				sFw_Ver = intent.getStringExtra(SmartSetService.EXTRA_DEV_FW_VERSION_VALUE);  
	   			
	   			// Show the firmware version
	   			runOnUiThread(new Runnable() { 
			      	  public void run() {	    
				          tDeviceModel = findViewById(R.id.deviceSwVer_text2);
				          tDeviceModel.setText(sFw_Ver);
				        }
	          	});		    		      						    			    		
			} 	
			else if (action.equals(SmartSetService.ACTION_GET_BATTERY_VOLTAGE)) { 
				sBatteryVoltage = intent.getStringExtra(SmartSetService.EXTRA_GET_BATTERY_VOLTAGE);  
	   			
	   			// Show the battery voltage
	   			runOnUiThread(new Runnable() { 
			      	  public void run() {				   			
				          tDeviceModel = findViewById(R.id.deviceBattery_text2);
				          tDeviceModel.setText(sBatteryVoltage);
				        }
	          	});		    		      						    			    		
			} 
			else if (action.equals(SmartSetService.ACTION_GET_NEW_NAME)) { 
				// Fills the editable name box, so a later update click sends this name unless the
				// user changes it first.
				sNewDeviceName = intent.getStringExtra(SmartSetService.EXTRA_GET_NEW_NAME);  
	   			
	   			// Show the customized device name
	   			runOnUiThread(new Runnable() { 
			      	  public void run() {	    
				          tDeviceModel = findViewById(R.id.customizeDevName_editText1);
				          tDeviceModel.setText(sNewDeviceName);
				    }
	          	});		    		      						    			    		
			} 			
			else if (action.equals(SmartSetService.ACTION_SHOW_CONNECTING_FAILED)) {
				// Get info or a name update could not reach the device
				Toast.makeText(context, R.string.title_connect_failed, Toast.LENGTH_LONG).show();
			}
		}
    };	
    
    /**
     * Links the binding started in onResume to mService by casting the returned binder to
     * SmartSetService.SmartSetBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) { 	
            mBound = false; 	
    		Bundle event = new Bundle(); 
    		event.putInt(SmartSetService.EVENT_WELCOME_ACTIVITY_PAUSED, 1);
        }
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            
            SmartSetService.SmartSetBinder binder = (SmartSetService.SmartSetBinder) service;
            mService = binder.getService();
            mBound = true;
            // Tell event queue that GUI is up. 
    		Bundle event = new Bundle(); 
    		// Posts a resumed event as soon as the binding is live, so the service is told the
    		// screen is up each time onResume binds again.
    		event.putInt(SmartSetService.EVENT_WELCOME_ACTIVITY_RESUMED, 1);
        	mService.postGuiEvent(event);    		    
        }
    };
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   		// Set up the window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView has to come after requestWindowFeature above; the platform rejects window
        // features requested once content has been set.
        setContentView(R.layout.displayinfo);
	    
		mEdit   = findViewById(R.id.customizeDevName_editText1);
		// The name box starts locked: a touch cannot give it focus until the touch listener below
		// unlocks it.
		mEdit.setFocusableInTouchMode(false);

		// Add listener for button click.  
		Button btnDisconnect = findViewById(R.id.button_Disconnect);  
		btnDisconnect.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {  
				// Set progress message box.
   				pd = ProgressDialog.show(DisplayInfoActivity.this, "", "Disconnecting...");    
				// The worker waits 1000 ms, then broadcasts the welcome action to this package,
				// and this activity's own receiver answers it by starting WelcomeActivity. If the
				// sleep is interrupted, the broadcast is skipped but the dialog is still
				// dismissed.
				Thread threadDisconnect = new Thread(new Runnable() {            
			            public void run() {      
 				        	try {
 				        			Thread.sleep(1000, 0); 
 				        			// Send intent to reach WelcomeActivity
	   							Intent intent = new Intent(SmartSetService.ACTION_LOAD_WELCOME_ACTIVITY);
	   							intent.setPackage(getPackageName());
	   							sendBroadcast(intent);	
						} catch( InterruptedException e ) {
			            	
						}                                                                        
			            	// Now wake up, kill the progress box.   			
					pd.dismiss();  							             
			      }
			      	  
			  });  
			  //Start
			  threadDisconnect.start();   				
				
				Bundle event = new Bundle();
				// The click event reaches the service at once, before the worker's delayed
				// broadcast; it is dropped without notice when not bound.
				event.putInt(SmartSetService.EVENT_CLICKED, R.id.button_Disconnect);
				if (mBound) mService.postGuiEvent(event); 			
			}  
		});   			
		Button btnGetInfo = findViewById(R.id.button_GetInfo);  
		btnGetInfo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {  			
				// Set progress message box.
				pd = ProgressDialog.show(DisplayInfoActivity.this, "", 
					"Retrieving device information.");    
				// Dismisses the dialog after a fixed 5000 ms; the values themselves arrive
				// separately through the receiver.
				Thread threadGetInfo = new Thread(new Runnable() {            
					  public void run() {      
	 					try {
	 						Thread.sleep(5000, 0); 			        					        				  			        	
						} catch( InterruptedException e ) {
				            	
						}                                                                        
				        	// Now wake up, kill the progress box.   			
						pd.dismiss();                                               					      
					}
				});  	        
				//Start
				threadGetInfo.start();			        				 			
				
				Bundle event = new Bundle();
				// The request itself travels only as this service event, so without a binding
				// nothing is requested, although the dialog still shows for 5 s.
				event.putInt(SmartSetService.EVENT_CLICKED, R.id.button_GetInfo);
				if (mBound) mService.postGuiEvent(event); 					
			}  
		});          		    							
		// Add listener for button click.  
		final Button btnUpdateDevName = findViewById(R.id.button_updateDevName);  
		btnUpdateDevName.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {  			
				// Set progress message box.
   				pd = ProgressDialog.show(DisplayInfoActivity.this, "", 
   				"Updating the personalized device name.");   
				//after clicking update button and updated dev name, reset the box
				mEdit.setFocusableInTouchMode(false);   // lock again, using tap to unlock
				// Both focus flags are cleared so the box loses its editable state after an
				// update; the touch listener restores focus in touch mode.
				mEdit.setFocusable(false);				
				Thread threadNoticeUpdateDevName = new Thread(new Runnable() {            
			            public void run() {      
 				        	try {
 				        		Thread.sleep(5000, 0); 			        					        				  			        	
						} catch( InterruptedException e ) {
			            						            				
						}                                                                        
			            	// Now wake up, kill the progress box.   			
						pd.dismiss();   	 							        										                               				
					}
			      });  		        
	        	//Start
	        	threadNoticeUpdateDevName.start();				
 				// Reads the text at click time, and it may be empty; the service receives it as
 				// the write action's extra through a broadcast limited to this package.
 				String sUpdatedDeviceName = mEdit.getText().toString(); 
  				Intent myIntent = new Intent(SmartSetService.ACTION_WRITE_DEV_NAME);    				
  				myIntent.putExtra(SmartSetService.EXTRA_WRITE_DEV_NAME_VALUE, sUpdatedDeviceName);
  				myIntent.setPackage(getPackageName());
  				sendBroadcast(myIntent);
  				// Leaves a 200 ms gap between the name broadcast and the click event posted below;
  				// the UI thread is blocked during the wait.
  				try {
  					Thread.sleep(200);
  				} catch (InterruptedException e) {
  				} 	   					
				
				Bundle event = new Bundle();
				event.putInt(SmartSetService.EVENT_CLICKED, R.id.button_updateDevName);
				if (mBound) mService.postGuiEvent(event);
									
				// Stays disabled after an update until the switch is turned on or the name box is
				// touched again.
				btnUpdateDevName.setEnabled(false);					
				// Prompt the message after posting the event
				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(DisplayInfoActivity.this);
				alertDialog2.setTitle("Notice:");
				alertDialog2.setMessage("After changing the device name, you should restart the BRISAVEL device to ensure the new deivce name take effect. Then pair to your phone again.");			
				// Only an OK button, which just closes the notice.
				alertDialog2.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
	 				dialog.cancel();
		           }
				});
				alertDialog2.show();  			
			}  
		});  

		btnUpdateDevName.setEnabled(false);  // enabled again by the switch or by touching the name box
		// add another graph component to edit the device name
		final Switch switchButton1 = findViewById(R.id.switch1);
	    // Turning the switch on enables both the name box and the update button; turning it off
	    // disables both, overriding what a touch on the box enabled.
	    switchButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
	        @Override  
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	            if(isChecked){  
	            	//Text Input Setup
	            	mEdit.setEnabled(true);  
	            	btnUpdateDevName.setEnabled(true);  
	            }  
	            else{  
	            	mEdit.setEnabled(false); 
					btnUpdateDevName.setEnabled(false); 	
	            }  
	        }  
	    });  
	    switchButton1.setClickable(false); // forbidden to operate the button quickly
		// The switch ignores clicks for the first 3000 ms; the background thread re-enables it
		// through runOnUiThread because views may only be changed on the UI thread. An interrupt
		// leaves the switch unclickable.
		Thread threadEnableSwitchBtn = new Thread(new Runnable() {            
		    public void run() {      
				try {
					Thread.sleep(3000, 0);        					        				  		
					runOnUiThread(new Runnable() {
						public void run() {
							switchButton1.setClickable(true); // Now can try to operate by user
						}
					});
				} catch( InterruptedException e ) {
	            						            				
				}  
		    }});  
        //Start
		threadEnableSwitchBtn.start();
	    
	    // touching the name box unlocks it for editing
	    mEdit.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
             // Returning false below lets the EditText's own touch handling run after this
             // listener, and since the box is now focusable in touch mode, that same touch can
             // give it focus.
             mEdit.setFocusableInTouchMode(true);
             btnUpdateDevName.setEnabled(true);
             return(false);
          }
	    });
	    // Focus changes are not handled
	    mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {	    
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
          }
	    });
	    
		// Keep screen on whilst this activity is running
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
   	            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
 		// startService runs before bindService, so the service stays started after unbindService
 		// in onPause.
 		startService(intent_start);
 		
 		// Register for the service's broadcast intents.
        IntentFilter filter = new IntentFilter(SmartSetService.ACTION_LOAD_DEVICE_SELECT_ACTIVITY);
        // Each call adds one filter to the same receiver instance; the single unregisterReceiver
        // call in onPause removes all of them.
        registerAppReceiver(filter);  
        
        IntentFilter filter1 = new IntentFilter(SmartSetService.ACTION_LOAD_WELCOME_ACTIVITY);
        registerAppReceiver(filter1);   
 		
        IntentFilter filter2 = new IntentFilter(SmartSetService.ACTION_GET_DEV_ID);
        registerAppReceiver(filter2);   
        
        IntentFilter filter3 = new IntentFilter(SmartSetService.ACTION_GET_FW_VERSION);
        registerAppReceiver(filter3);   
        
        IntentFilter filter4 = new IntentFilter(SmartSetService.ACTION_GET_BATTERY_VOLTAGE);
        registerAppReceiver(filter4);   
        
        IntentFilter filter5 =new IntentFilter(SmartSetService.ACTION_GET_NEW_NAME);
        registerAppReceiver(filter5);      
        
        IntentFilter filter6 = new IntentFilter(SmartSetService.ACTION_SHOW_CONNECTING_FAILED);
        registerAppReceiver(filter6);
 		
		// Bind to SmartSetService
        Intent intent = new Intent(this, SmartSetService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later,
        // so mService may not yet be set when onResume returns.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void registerAppReceiver(IntentFilter filter) {
        // From API 33 a receiver registered in code must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBcastReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();
        
        // Mirrors onResume. From here on, broadcasts such as the disconnect worker's welcome
        // action are no longer handled by this activity.
        unregisterReceiver(mBcastReceiver); 
        
   		// Unbind from the service
        unbindService(mConnection);    
    }
    		            			        											
	@Override
	public boolean onCreateOptionsMenu(Menu menu)  
	{  
		MenuInflater inflater = getMenuInflater();   
		// Returning true makes the inflated menu show.
		inflater.inflate(R.menu.option_menu, menu);  
	    return true;  
	}  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)  
	{  
		boolean ret=false;
	    switch(item.getItemId())   
	    {     
	    	
	    	// Posts the quit event, when bound, before exit(0) ends the whole process; no further
	    	// activity lifecycle callbacks run after that.
	    	case R.id.menu_quit:
				Bundle event = new Bundle();
				event.putInt(SmartSetService.EVENT_CLICKED, R.id.menu_quit);
	    		if (mBound) mService.postGuiEvent(event);	    		
				Runtime.getRuntime().exit(0);	
				ret=true;
				break;	
	        default:    
	        	break;  				
	    }  	
		// Returns false for any other item, leaving it unhandled here.
		return ret;
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Passes every key through unchanged, so Back keeps its default behaviour.
		return super.onKeyDown(keyCode, event);
	}    	

}
