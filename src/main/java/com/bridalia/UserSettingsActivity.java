/*
 * Settings screen for streaming and the secure web server. It loads preferences from user_settings
 * and shows each stored value as a summary. It also fills the certificate list with a built-in
 * entry plus any .p12 files in the external storage root. Change listeners store the new value
 * themselves and refresh the summary. Tapping the certificate list can trigger a storage
 * permission request, and a grant rebuilds the list. Pressing back notifies MainActivity's handler
 * before the screen closes.
 */
package com.bridalia;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class UserSettingsActivity extends PreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	private ListPreference codecPref;
	private ListPreference gainPref;
	private EditTextPreference ipPref;
	private EditTextPreference portPref;
	private EditTextPreference webPortPref;
	private EditTextPreference webUserPref;
	private EditTextPreference webPassPref;
	private ListPreference certFilePref;
	private EditTextPreference certPassPref;
	
	Activity activity = null;

	/**
	 * Parallel arrays for the certificate ListPreference: entries holds the labels shown and
	 * entryValues the stored values. Index 0 is always the built-in choice, with value "0".
	 */
	class CertEntries {
		CharSequence entries[];
		CharSequence entryValues[];
	}
	
	/**
	 * Example: if a.p12 and b.p12 are found, entries become [Built-in certificate, a.p12, b.p12]
	 * and values [0, a.p12, b.p12]. Both branches allocate lst.size() + 1 slots, since lst is
	 * empty in the else branch. Plain file names are stored, and WebServer opens them relative to
	 * the external storage root.
	 */
	private void buildCertEntries(final CertEntries certEntries) {
		
		final ArrayList<String> lst = new ArrayList<>();
		addCertFiles(lst);

		if(lst.size() > 0) {
			certEntries.entries = new CharSequence[lst.size() + 1];
			certEntries.entryValues = new CharSequence[lst.size() + 1];
		} else {
			certEntries.entries = new CharSequence[1];
			certEntries.entryValues = new CharSequence[1];
		}
		certEntries.entries[0] = "Built-in certificate";
		certEntries.entryValues[0] = "0";
		
		for(int i = 1; i <= lst.size(); ++i) {
			certEntries.entries[i] = lst.get(i-1);
			certEntries.entryValues[i] = certEntries.entries[i];
		}
	}
	
	/**
	 * Adds the names, not the paths, of regular files directly in the external storage root that
	 * end in ".p12"; the match is case-sensitive. A null listing, as when reading storage is not
	 * permitted, leaves the list unchanged.
	 */
	private void addCertFiles(ArrayList<String> lst) {
		
		File f = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/");

		File[] files;		
		if(f.exists()) {
			files = f.listFiles();
			if(files == null)
				return;
			else {
				for(int i = 0; i < files.length; ++i) {
					if(files[i].isFile() && files[i].getName().endsWith(".p12")) {
						lst.add(files[i].getName());
					}
				}
			}
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Sends message code 10 to MainActivity.handler before the activity finishes.
    	MainActivity.handler.obtainMessage(10).sendToTarget();
    	finish();
    }
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		// Each key looked up below must exist in user_settings; otherwise findPreference returns
		// null and the calls that follow throw.
		addPreferencesFromResource(R.xml.user_settings);
		
	    codecPref = (ListPreference)findPreference("prefCodec");
	    gainPref = (ListPreference)findPreference("prefGain");
	    ipPref = (EditTextPreference)findPreference("prefIP");
	    portPref = (EditTextPreference)findPreference("prefPort");
	    webPortPref = (EditTextPreference)findPreference("prefWebPort");
	    webUserPref = (EditTextPreference)findPreference("prefWebUser");
	    webPassPref = (EditTextPreference)findPreference("prefWebPass");
	    certFilePref = (ListPreference)findPreference("prefCertFile");
	    certPassPref = (EditTextPreference)findPreference("prefCertPass");
	    
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    // Text preferences show their stored value as the summary; an unset key gives an empty
	    // summary.
	    ipPref.setSummary(sp.getString("prefIP", ""));
	    portPref.setSummary(sp.getString("prefPort", ""));
	    webPortPref.setSummary(sp.getString("prefWebPort", ""));
	    webUserPref.setSummary(sp.getString("prefWebUser", ""));
	    webPassPref.setSummary(sp.getString("prefWebPass", ""));	    
	    certPassPref.setSummary(sp.getString("prefCertPass", ""));

	    CertEntries certEntries = new CertEntries();

	    buildCertEntries(certEntries);

	    certFilePref.setEntries(certEntries.entries);
	    // The list is rebuilt each time the screen is created, so files added to storage appear
	    // the next time it opens.
	    certFilePref.setDefaultValue("0");
	    certFilePref.setEntryValues(certEntries.entryValues);
	    
	    certFilePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object val) {
		       		
				// setValue has already stored the choice, so the summary can be refreshed from
				// getEntry at once. Returning false keeps the framework from saving val a second
				// time.
				certFilePref.setValue(val.toString());
				preference.setSummary(certFilePref.getEntry());
				
				return false;
			}
	    });
	    
	    codecPref.setSummary(codecPref.getEntry());
	    
	    codecPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object val) {
		       		
				codecPref.setValue(val.toString());
				preference.setSummary(codecPref.getEntry());
				
				return false;
			}
	    });
	    
	    gainPref.setSummary(gainPref.getEntry());
	    
	    gainPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object val) {
		       		
	    		gainPref.setValue(val.toString());
				preference.setSummary(gainPref.getEntry());
				
				return false;
			}
	    });
	    
	    certFilePref.setSummary(certFilePref.getEntry());

	    certFilePref.setOnPreferenceClickListener(
	    	new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// From Android 6.0 on, reading external storage needs a runtime grant. The
					// request uses code 102, which onRequestPermissionsResult checks for.
					// Returning false still lets the list dialog open, so on that first tap it may
					// show only the built-in entry.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
							try {
								ActivityCompat.requestPermissions(UserSettingsActivity.this.activity,
										    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
										    102);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return false;
				}
	    });
	    
	    certFilePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object val) {
		       		
				certFilePref.setValue(val.toString());
				preference.setSummary(certFilePref.getEntry());
				
				return false;
			}
	    });

	    // Summaries follow the typed text while the dialog is still open, before the value is
	    // saved.
	    ipPref.getEditText().addTextChangedListener(new TextWatcher() {
			             
			public void afterTextChanged(Editable s) {
				
				ipPref.setSummary(s.toString());
			}
			             
			public void beforeTextChanged(CharSequence s, int start, 
			                                int count, int after) {}
			             
			public void onTextChanged(CharSequence s, int start, 
			                           int before, int count) {}
	    });
	    
	    portPref.getEditText().addTextChangedListener(new TextWatcher() {
            
			public void afterTextChanged(Editable s) {
				
				portPref.setSummary(s.toString());
			}
			             
			public void beforeTextChanged(CharSequence s, int start, 
			                                int count, int after) {}
			             
			public void onTextChanged(CharSequence s, int start, 
			                           int before, int count) {}
	    });
	    
	    webPortPref.getEditText().addTextChangedListener(new TextWatcher() {
            
			public void afterTextChanged(Editable s) {
				
				webPortPref.setSummary(s.toString());
			}
			             
			public void beforeTextChanged(CharSequence s, int start, 
			                                int count, int after) {}
			             
			public void onTextChanged(CharSequence s, int start, 
			                           int before, int count) {}
	    });
	    
	    webUserPref.getEditText().addTextChangedListener(new TextWatcher() {
			             
			public void afterTextChanged(Editable s) {
				
				webUserPref.setSummary(s.toString());
			}
			             
			public void beforeTextChanged(CharSequence s, int start, 
			                                int count, int after) {}
			             
			public void onTextChanged(CharSequence s, int start, 
			                           int before, int count) {}
	    });
	    
	    webPassPref.getEditText().addTextChangedListener(new TextWatcher() {
			             
			public void afterTextChanged(Editable s) {
				
				webPassPref.setSummary(s.toString());
			}
			             
			public void beforeTextChanged(CharSequence s, int start, 
			                                int count, int after) {}
			             
			public void onTextChanged(CharSequence s, int start, 
			                           int before, int count) {}
	    });
	    
	    certPassPref.getEditText().addTextChangedListener(new TextWatcher() {
			             
			public void afterTextChanged(Editable s) {
				
				certPassPref.setSummary(s.toString());
			}
			             
			public void beforeTextChanged(CharSequence s, int start, 
			                                int count, int after) {}
			             
			public void onTextChanged(CharSequence s, int start, 
			                           int before, int count) {}
	    });
	}

	@Override
	public void onRequestPermissionsResult(
        int requestCode, 
        String[] permissions,
        int[] grantResults) {
		if (requestCode == 102) {
			// Only a single granted result refreshes the entries; a denial or an empty result
			// shows a toast instead. The current selection and summary are left as they are.
			if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				CertEntries certEntries = new CertEntries();

				buildCertEntries(certEntries);

				certFilePref.setEntries(certEntries.entries);
				certFilePref.setEntryValues(certEntries.entryValues);

			} else {
				CharSequence text = "No read storage permission";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this.getApplicationContext(), text, duration);
				toast.show();
			}
       	
			return;
		}
	}
	
}
