/*
 * Keeps at most one WebServer. applyEnabledSetting(), stopServer() and onStartCommand() share
 * static state under the WebService class lock. Each server runs on a thread of its own, which
 * clears isRunning when its start() returns.
 */
package com.bridalia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the web remote's WebServer on a thread of its own. isEnabled says whether the service is
 * enabled and follows enabledSetting through applyEnabledSetting(); restartRequested asks the next
 * start to restart a running server, so that a new port or certificate applies; isRunning says
 * whether the server runs.
 */
public class WebService extends Service {

	public static boolean isEnabled = true;
	public static boolean enabledSetting = true;
	public static boolean restartRequested = false;
	public static boolean isRunning = false;

	private static WebServer server = null;

	public static synchronized void applyEnabledSetting() {
		isEnabled = enabledSetting;
		// Disabling stops the server at once; enabling here only records the setting.
		if (!enabledSetting) stopServer();
	}

	private static synchronized void stopServer() {
		if (server != null) server.stop();
		server = null;
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		synchronized (WebService.class) {
			if (restartRequested) stopServer();
			restartRequested = false;
			// A running server is kept, so repeated starts never open a second one.
			if (server != null && isRunning) return START_STICKY;

			final WebServer webServer = new WebServer(this);
			server = webServer;
			// Set before the thread starts, so a start arriving meanwhile sees a running server.
			isRunning = true;

			// start() blocks in serve() until the server stops.
			new Thread(new Runnable() {
				public void run() {
					webServer.start();
					synchronized (WebService.class) {
						// Only the thread of the current server clears isRunning; a server
						// replaced by a restart must not mark its successor as stopped.
						if (server == webServer) isRunning = false;
					}
				}
			}).start();
		}

		return START_STICKY;
	}
}
