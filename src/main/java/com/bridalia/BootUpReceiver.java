/*
 * When this receiver gets a broadcast and the prefStartAtBoot preference is on, it builds a
 * StreamService start intent from stored preferences (ip, port, gain, Bluetooth flag, codec) plus
 * a boot flag, and starts the service. If prefWebAccess is also on, it then starts WebService with
 * a restart request.
 */
package com.bridalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.support.v4.content.ContextCompat;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean startAtBoot = prefs.getBoolean("prefStartAtBoot", false);
		if (!startAtBoot) return;

		Intent svc = new Intent(context, StreamService.class);

		try {
			String ip = prefs.getString("prefIP", "127.0.0.1");
			svc.putExtra("ip", ip);
		}
		catch (Exception ex)
		{
			svc.putExtra("ip","127.0.0.1");
		}

		try
		{
			// A stored port that is not a number makes parseInt throw, so the catch sends 55555
			// instead.
			int port=Integer.parseInt(prefs.getString("prefPort","55555"));
			svc.putExtra("port", port);
		}
		catch (Exception ex)
		{
			svc.putExtra("port", 55555);
		}

		// Gain and codec have no fallback, so a non-numeric stored value throws out of onReceive
		// before the service starts.
		int gain = Integer.parseInt(prefs.getString("prefGain", "0"));
		svc.putExtra("gain", gain);
		
		boolean audioSourceBT=prefs.getBoolean("prefAudioSourceBT", false);
		
		svc.putExtra("btheadset", audioSourceBT);

		// The default 9 is the code that loadSettings in MainActivity maps to the G722 button.
		byte codec=Byte.parseByte(prefs.getString("prefCodec", "9"));
		svc.putExtra("codec", codec);
		
		svc.putExtra("boot", true);
		
		try {
			// Try starting the service directly
			context.startService(svc);
		}
		catch (IllegalStateException ex)
		{
			// A direct start is not allowed here, start it through the compat helper
			ContextCompat.startForegroundService(context, svc);
		}

		boolean enableWebAccess = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefWebAccess", false);
	    if (enableWebAccess) {
            Intent intentWebService = new Intent(context, WebService.class);
			// Signal the web service that it should restart its server
            WebService.restartRequested = true;
            context.startService(intentWebService);
	    }
		
	}

}
