/*
 * Main screen that turns a chosen target (broadcast, multicast, Android AP, manual or stored
 * default) and a codec into a StreamService start intent. StreamService.isStreaming is the shared
 * switch: startStreaming sets it before starting the service, and every stop path in this class
 * only clears it. updateControls derives the enabled state and colour of the controls from that
 * flag and the checked target, so it must run after either one changes. The static handler on the
 * main looper lets messages start (1), stop (2) or reload settings (10). loadSettings copies
 * preferences into the fields and drives WebService through its static flags.
 */
package com.bridalia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Implements the permission callback so answers to request codes 101 (record audio) and 102 (read
 * storage) reach onRequestPermissionsResult.
 */
public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
    /**
     * Set to this in onCreate, so the anonymous click listener can pass the activity to
     * requestPermissions and startStreaming can read preferences through it.
     */
    Activity activity=null;
    public static String statusMessage="";
    /**
     * Public and static, so it can be reached without an activity reference; it is set back to 10
     * whenever streaming is off.
     */
    static public ProgressBar levelBar;
    private static EditText ipField;
    private static EditText portField;
    private RadioButton multicastButton;
    private RadioButton broadcastButton;
	private RadioButton androidApButton;
    private RadioButton manualButton;
    private RadioButton defaultButton;
    private static RadioButton gsmButton;
    private static RadioButton g711uButton;
    private static RadioButton g711aButton;
    private static RadioButton g722Button;
    private static RadioButton g726Button;
    private static RadioButton l16Button;
    private static RadioButton dvi4_8kButton;
    private static RadioButton dvi4_16kButton;
    private static RadioButton dvi4_11kButton;
    private static RadioButton dvi4_22kButton;
    private ScrollView codecScroll;
    private TextView ipLabel;
    private TextView portLabel;
    private RadioGroup targetGroup1;
    private RadioGroup targetGroup2;
    private Button startButton;
    
	/**
	 * Assigned in each onCreate on the main looper, so handleMessage always runs on the UI thread;
	 * it stays null until the first onCreate.
	 */
	public static Handler handler;

    private AdView adView;

	/**
	 * Derives enabled state and colour from StreamService.isStreaming and the checked target, with
	 * DKGRAY meaning disabled and WHITE enabled. It only changes views, except that a checked
	 * default target also calls loadSettings(false).
	 */
	private void updateControls() {
				
		if (StreamService.isStreaming) {
			
			// The start button itself stays enabled while streaming, so the same click handler can
			// act as Stop.
			startButton.setText("Stop");
			
			targetGroup1.setEnabled(false);
			targetGroup2.setEnabled(false);

			ipField.setEnabled(false);
			ipField.setTextColor(Color.DKGRAY);

			portField.setEnabled(false);
			portField.setTextColor(Color.DKGRAY);

        	multicastButton.setEnabled(false);
        	multicastButton.setTextColor(Color.DKGRAY);

        	broadcastButton.setEnabled(false);
        	broadcastButton.setTextColor(Color.DKGRAY);

			androidApButton.setEnabled(false);
			androidApButton.setTextColor(Color.DKGRAY);

        	manualButton.setEnabled(false);
        	manualButton.setTextColor(Color.DKGRAY);
        	
            defaultButton.setEnabled(false);
			defaultButton.setTextColor(Color.DKGRAY);

			gsmButton.setEnabled(false);
            gsmButton.setTextColor(Color.DKGRAY);

			g711uButton.setEnabled(false);
            g711uButton.setTextColor(Color.DKGRAY);

			g711aButton.setEnabled(false);
            g711aButton.setTextColor(Color.DKGRAY);

			g722Button.setEnabled(false);
            g722Button.setTextColor(Color.DKGRAY);

			l16Button.setEnabled(false);
            l16Button.setTextColor(Color.DKGRAY);

			g726Button.setEnabled(false);
            g726Button.setTextColor(Color.DKGRAY);
            
			dvi4_8kButton.setEnabled(false);
            dvi4_8kButton.setTextColor(Color.DKGRAY);

			dvi4_16kButton.setEnabled(false);
            dvi4_16kButton.setTextColor(Color.DKGRAY);

			dvi4_11kButton.setEnabled(false);
            dvi4_11kButton.setTextColor(Color.DKGRAY);

			dvi4_22kButton.setEnabled(false);
            dvi4_22kButton.setTextColor(Color.DKGRAY);

			codecScroll.setEnabled(false);
			
			ipLabel.setTextColor(Color.DKGRAY);
			portLabel.setTextColor(Color.DKGRAY);
			
		}
		else
		{
			startButton.setEnabled(true);
			startButton.setTextColor(Color.WHITE);
			startButton.setText("Start");
            startButton.requestFocus();

			targetGroup1.setEnabled(true);
			targetGroup2.setEnabled(true);

        	// Codec buttons are enabled here first, and the default target block below disables
        	// them again, so the order of these steps matters.
        	gsmButton.setEnabled(true);
            gsmButton.setTextColor(Color.WHITE);

        	g711uButton.setEnabled(true);
            g711uButton.setTextColor(Color.WHITE);

			g711aButton.setEnabled(true);
            g711aButton.setTextColor(Color.WHITE);

        	g722Button.setEnabled(true);
            g722Button.setTextColor(Color.WHITE);

			l16Button.setEnabled(true);
            l16Button.setTextColor(Color.WHITE);

			g726Button.setEnabled(true);
            g726Button.setTextColor(Color.WHITE);
            
			dvi4_8kButton.setEnabled(true);
            dvi4_8kButton.setTextColor(Color.WHITE);

			dvi4_16kButton.setEnabled(true);
            dvi4_16kButton.setTextColor(Color.WHITE);

			dvi4_11kButton.setEnabled(true);
            dvi4_11kButton.setTextColor(Color.WHITE);

			dvi4_22kButton.setEnabled(true);
            dvi4_22kButton.setTextColor(Color.WHITE);

			codecScroll.setEnabled(true);
			
			levelBar.setProgress(10);
						
        	// Each fixed target writes its address into ipField, which startStreaming reads, so
        	// only the port is left editable. These checks are independent ifs, and only the one
        	// for the checked button takes effect.
        	if (broadcastButton.isChecked()) {
        		ipField.setText("255.255.255.255");
        		ipField.setEnabled(false);
    			ipField.setTextColor(Color.DKGRAY);
        		portField.setEnabled(true);
    			portField.setTextColor(Color.WHITE);
    			portField.requestFocus();
    			
    			ipLabel.setTextColor(Color.DKGRAY);
    			portLabel.setTextColor(Color.WHITE);
    		}
        	
        	if (multicastButton.isChecked()) {
        		ipField.setText("239.1.1.1");
        		ipField.setEnabled(false);
    			ipField.setTextColor(Color.DKGRAY);
        		portField.setEnabled(true);
    			portField.setTextColor(Color.WHITE);
    			portField.requestFocus();
    			
    			ipLabel.setTextColor(Color.DKGRAY);
    			portLabel.setTextColor(Color.WHITE);
        	}
			
			if (androidApButton.isChecked()) {
				ipField.setText("192.168.43.1");
				ipField.setEnabled(false);
    			ipField.setTextColor(Color.DKGRAY);
        		portField.setEnabled(true);
    			portField.setTextColor(Color.WHITE);
    			portField.requestFocus();
    			
    			ipLabel.setTextColor(Color.DKGRAY);
    			portLabel.setTextColor(Color.WHITE);
        	}
			
        	// Manual is the only target that leaves the address field editable.
        	if (manualButton.isChecked()) {
        		ipField.requestFocus();        		
        		ipField.setEnabled(true);
    			ipField.setTextColor(Color.WHITE);
        		portField.setEnabled(true);
    			portField.setTextColor(Color.WHITE);
    			
    			ipLabel.setTextColor(Color.WHITE);
    			portLabel.setTextColor(Color.WHITE);        		
        	}
        	
        	// The default target streams with stored settings: both fields and all codec buttons
        	// are locked, and loadSettings(false) refills the address, port and codec from
        	// preferences. That call also repeats its web service handling each time this branch
        	// runs.
        	if (defaultButton.isChecked()) {
        		startButton.requestFocus();
        		
        		ipField.setSelected(false);
        		ipField.setEnabled(false);
    			ipField.setTextColor(Color.DKGRAY);

        		portField.setEnabled(false);
    			portField.setTextColor(Color.DKGRAY);
    			               
                gsmButton.setEnabled(false);
                gsmButton.setTextColor(Color.DKGRAY);

        		g711uButton.setEnabled(false);
                g711uButton.setTextColor(Color.DKGRAY);

        		g711aButton.setEnabled(false);
                g711aButton.setTextColor(Color.DKGRAY);

                g722Button.setEnabled(false);
                g722Button.setTextColor(Color.DKGRAY);

        		g726Button.setEnabled(false);
                g726Button.setTextColor(Color.DKGRAY);

                l16Button.setEnabled(false);
                l16Button.setTextColor(Color.DKGRAY);
                
        		dvi4_8kButton.setEnabled(false);
                dvi4_8kButton.setTextColor(Color.DKGRAY);

        		dvi4_16kButton.setEnabled(false);
                dvi4_16kButton.setTextColor(Color.DKGRAY);

        		dvi4_11kButton.setEnabled(false);
                dvi4_11kButton.setTextColor(Color.DKGRAY);

        		dvi4_22kButton.setEnabled(false);
                dvi4_22kButton.setTextColor(Color.DKGRAY);

                codecScroll.setEnabled(false);
    			
    			ipLabel.setTextColor(Color.DKGRAY);
    			portLabel.setTextColor(Color.DKGRAY);
    			
    			loadSettings(false);        		
        	}

			// Target buttons are re-enabled at the end, so they are usable whenever streaming is
			// off, whichever target is checked.
			multicastButton.setEnabled(true);
        	multicastButton.setTextColor(Color.WHITE);

        	broadcastButton.setEnabled(true);
        	broadcastButton.setTextColor(Color.WHITE);

			androidApButton.setEnabled(true);
			androidApButton.setTextColor(Color.WHITE);

        	manualButton.setEnabled(true);
        	manualButton.setTextColor(Color.WHITE);
			
			defaultButton.setEnabled(true);
			defaultButton.setTextColor(Color.WHITE);
									
		}
		
	}
	
	/**
	 * Returns at once while the flag is set, so repeated clicks, start messages or auto start
	 * launch the service only once until a stop clears the flag.
	 */
	private void startStreaming() {
		
		if (StreamService.isStreaming) return;

		Intent intent = new Intent(MainActivity.this, StreamService.class);
		
		try {			
			// Star and hash become dots, so 192*168*1*5 is sent as 192.168.1.5.
			intent.putExtra("ip", ipField.getText().toString().replace('*', '.').replace('#', '.'));
		}
		catch (Exception ex)
		{
			intent.putExtra("ip","127.0.0.1");
		}
		
		try
		{
			// An empty or non-numeric port, such as 55a, makes parseInt throw, and 55555 is sent
			// instead.
			intent.putExtra("port", Integer.parseInt(portField.getText().toString()));
		}
		catch (Exception ex)
		{
			intent.putExtra("port", 55555);
		}
		
		// A non-numeric prefGain throws here, before the flag is set or the service is started.
		int gain=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("prefGain", "0"));
		intent.putExtra("gain", gain);

		boolean audioSourceBT=PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefAudioSourceBT", false);
		intent.putExtra("btheadset", audioSourceBT);

		// These byte codes are the ones loadSettings maps back to the same buttons. Each check is
		// separate, so if several were checked the last match would win, and if none is checked no
		// codec extra is added.
		if (gsmButton.isChecked()) intent.putExtra("codec",(byte)3);
		if (g711uButton.isChecked()) intent.putExtra("codec",(byte)0);
		if (g711aButton.isChecked()) intent.putExtra("codec",(byte)8);
		if (dvi4_8kButton.isChecked()) intent.putExtra("codec",(byte)5);
		if (dvi4_16kButton.isChecked()) intent.putExtra("codec",(byte)6);
		if (dvi4_11kButton.isChecked()) intent.putExtra("codec",(byte)16);
		if (dvi4_22kButton.isChecked()) intent.putExtra("codec",(byte)17);
		if (g722Button.isChecked()) intent.putExtra("codec",(byte)9);
		if (g726Button.isChecked()) intent.putExtra("codec",(byte)96);
		if (l16Button.isChecked()) intent.putExtra("codec",(byte)11);

		// Set before startService so a second call during startup returns early; the stop paths
		// here only clear this flag and never call stopService.
		StreamService.isStreaming=true;
		
		startService(intent);
							
	}

    /**
     * remoteUpdate is true only for handler message 10. Only then, if web access is on but
     * WebService.isEnabled is still false, is the web service enabled first.
     */
    public void loadSettings(boolean remoteUpdate) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The default "0" means no file, and any value ending in 0 is treated the same way. Only
		// other values ask for storage read permission, with code 102, on API 23 and later, where
		// checkSelfPermission exists.
		String certFile = PreferenceManager.getDefaultSharedPreferences(this).getString("prefCertFile", "0");

		if (!certFile.endsWith("0")) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				if (this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
					try {
						// The answer arrives in onRequestPermissionsResult; loadSettings carries
						// on without waiting for it.
						ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 102);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}

		}

        boolean webAccess = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefWebAccess", false);

        // With web access on, an enabled service is started without a restart. A disabled one is
        // enabled only for remote updates, and a local call leaves it off.
        if (webAccess) {

			if (WebService.isEnabled)
			{
				startWebService(false);
			}
			else {
				// This branch runs from handler message 10 on the main thread, so the wait loop
				// below blocks the UI in 100 ms steps until WebService.isEnabled turns true.
				if (remoteUpdate) {
					setWebServiceEnabled(true);
					// startWebService returns at once while WebService.isEnabled is false, so this loop
					// holds it back until isEnabled is set.
					while (!WebService.isEnabled) {
						try {
							Thread.sleep(100);
						} catch (Exception ex) {
						}
					}
					startWebService(true);
				}
			}

        }
        else {
            // Web access off in preferences switches the web service setting off on every load.
            setWebServiceEnabled(false);
        }

		// Load settings into main app UI
		
		String ip=prefs.getString("prefIP", "127.0.0.1");
		// The fields are overwritten on each call, including every time updateControls reaches a
		// checked default target.
		ipField.setText(ip);
		String port=prefs.getString("prefPort", "55555");
		portField.setText(port);
		
		// Only the listed codes check a button; any other number keeps the current choice, and a
		// non-numeric value throws. The scroll moves to the chosen button's Y, which is 0 before
		// the first layout, as when called from onCreate.
		int codec=Integer.parseInt(prefs.getString("prefCodec","9"));
        switch (codec) {
            case 0:
            	g711uButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)g711uButton.getY());
                break;
            case 8:
            	g711aButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)g711aButton.getY());
                break;
            case 3:
            	gsmButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)gsmButton.getY());
                break;
            case 6:
            	dvi4_16kButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)dvi4_16kButton.getY());
                break;
            case 5:
            	dvi4_8kButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)dvi4_8kButton.getY());
                break;
            case 17:
            	dvi4_22kButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)dvi4_22kButton.getY());
                break;
            case 16:
            	dvi4_11kButton.setChecked(true);
            	codecScroll.scrollTo(0,(int)dvi4_11kButton.getY());
                break;
            case 9:
            	g722Button.setChecked(true);
            	codecScroll.scrollTo(0,(int)g722Button.getY());
                break;
            case 11:
            	l16Button.setChecked(true);
            	codecScroll.scrollTo(0,(int)l16Button.getY());
                break;
            case 96:
            	g726Button.setChecked(true);
            	codecScroll.scrollTo(0,(int)g726Button.getY());
                break;
        }

    }

    /**
     * Does nothing until WebService.isEnabled is set. WebService.restartRequested is assigned
     * before startService, so it is already in place when the service handles the start.
     */
    public void startWebService(boolean start) {

		if (!WebService.isEnabled) return;

        Intent webServiceIntent=new Intent(MainActivity.this, WebService.class);

        WebService.restartRequested = start;

        startService(webServiceIntent);

    }

    /**
     * The static setting is stored before applyEnabledSetting runs, so it is already in place for
     * that call.
     */
    public void setWebServiceEnabled(boolean enable) {
        WebService.enabledSetting = enable;
        WebService.applyEnabledSetting();
    }

	/**
	 * Clears the streaming flag, then blocks the UI thread for 1000 ms before enabling the web
	 * service setting and finishing. super is not called, so finish is what closes the screen.
	 */
	@Override
	public void onBackPressed() {

        if (StreamService.isStreaming) {

			StreamService.isStreaming=false;

		}

		try
		{
			Thread.sleep(1000);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		setWebServiceEnabled(true);
		finish();

	}
    
    /**
     * The handler and all view lookups must be done before the first updateControls and
     * loadSettings, which use the static views. updateControls runs again after a possible auto
     * start, so the button then reads Stop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_main);
				
		activity=this;

        // Initialize AdMob App ID
        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID");

        // Load AdMob Ad
        adView = findViewById(R.id.adView);
        // Every ad callback is empty, so load failures and clicks have no effect here.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Load Google Analytics
        com.google.android.gms.analytics.Tracker tracker = ((BridaLiaApp) activity.getApplication()).getTracker(
                BridaLiaApp.TrackerType.APP_TRACKER);
        // APP_TRACKER is the only type getTracker creates through newTracker; other types are
        // stored as null.
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName("BridaLiaMainScreen");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        

		// Message 1 starts streaming with the current field values, 2 only clears the flag, and 10
		// reloads settings as a remote update. Every message, even one with an unknown code, ends
		// with updateControls.
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message inputMessage) {

				if (inputMessage.what==1) {
					startStreaming();
					Toast.makeText(getApplicationContext(), "Streaming remotely started", Toast.LENGTH_LONG).show();
				}

				if (inputMessage.what==2) {
					StreamService.isStreaming=false;
					Toast.makeText(getApplicationContext(), "Streaming remotely stopped", Toast.LENGTH_LONG).show();
				}

				if (inputMessage.what==10) {
					loadSettings(true);
				}

				updateControls();

			}

		};

        ipField=findViewById(R.id.etextIP);
        
        // All three callbacks are empty, so typing in the address field triggers nothing.
        ipField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}

		});

        portField=findViewById(R.id.etextPort);
        multicastButton=findViewById(R.id.radiobuttonMulticast);
        broadcastButton=findViewById(R.id.radiobuttonBroadcast);
		androidApButton=findViewById(R.id.radiobuttonAndroidAP);
        manualButton=findViewById(R.id.radiobuttonManual);
        defaultButton=findViewById(R.id.radiobuttonDefault);
        gsmButton=findViewById(R.id.radiobuttonGSM);
        g711uButton=findViewById(R.id.radiobuttonG711u);
        g711aButton=findViewById(R.id.radiobuttonG711a);
        g722Button=findViewById(R.id.radiobuttonG722);
        g726Button=findViewById(R.id.radioButtonG726);
        l16Button=findViewById(R.id.radiobuttonL16);
        dvi4_8kButton=findViewById(R.id.radiobuttonDVI4_8K);
        dvi4_16kButton=findViewById(R.id.radiobuttonDVI4_16K);
        dvi4_11kButton=findViewById(R.id.radiobuttonDVI4_11K);
        dvi4_22kButton=findViewById(R.id.radiobuttonDVI4_22K);
        codecScroll=findViewById(R.id.scrollview_codecs);
        ipLabel=findViewById(R.id.textIP);
        portLabel=findViewById(R.id.textPort);
        levelBar=findViewById(R.id.pbLevel1);
        targetGroup1=findViewById(R.id.radiogTarget1);
        targetGroup2=findViewById(R.id.radiogTarget2);
        
        // The same idle value that updateControls sets while not streaming.
        levelBar.setProgress(10);
        
        // Changing the checked target in this group re-runs updateControls, which refills the
        // address for fixed targets.
        targetGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateControls();
            }
        });
        
        startButton=findViewById(R.id.btStart);
        startButton.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				
				// Stop only clears the flag. Start first needs RECORD_AUDIO; when it is missing,
				// it is requested with code 101 and the handler returns, so updateControls is
				// skipped and streaming starts from onRequestPermissionsResult once granted.
				if (StreamService.isStreaming) {
					
					StreamService.isStreaming=false;
				}
				else
				{
					if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(activity, new String[] {"android.permission.RECORD_AUDIO"}, 101);
						return;
					}
					startStreaming();
				}
				
				updateControls();
			}
		});
	        
        // updateControls runs before loadSettings, so a checked default target already loads
        // settings once here.
        updateControls();
        loadSettings(false);

		// Auto start uses whatever loadSettings has just put into the fields and codec buttons.
		boolean autoStart=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefAutoStart", false);
        if (autoStart) startStreaming();

		updateControls();
		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While streaming, every item only shows the toast and then falls through to super.
        if (StreamService.isStreaming) {

            Toast.makeText(this.getApplicationContext(), "Menu disabled while streaming", Toast.LENGTH_LONG).show();

        }
        else {

            // Handle item selection
            switch (item.getItemId()) {
                case R.id.action_settings:
                    Intent intent = new Intent(this.getApplicationContext(), UserSettingsActivity.class);
                    startActivity(intent);
                    return true;
                // Opens the privacy policy page in an external viewer.
                case R.id.action_policy:
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"));
                    startActivity(intent2);
                    return true;
            }

        }

        // Reached for items not handled above, and for all items while streaming.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Completes the start the click handler deferred. A result length other than 1, such as an
		// empty array from a cancelled request, counts as denied.
		if (requestCode==101) {

			if ( grantResults.length == 1 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {

				startStreaming();

				updateControls();

			}
			else {
				Toast.makeText(getApplicationContext(), "No record audio permission", Toast.LENGTH_LONG).show();
			}

		}

		// Only a warning: loadSettings went on without waiting, and a denial here changes nothing
		// else.
		if (requestCode==102) {

			if ( grantResults.length != 1 || grantResults[0] !=
					PackageManager.PERMISSION_GRANTED) {

				Toast.makeText(getApplicationContext(), "No read storage permission", Toast.LENGTH_LONG).show();
			}

		}

    }
}
