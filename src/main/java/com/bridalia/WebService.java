package com.bridalia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the web remote's WebServer on a thread of its own. g says whether the service is enabled
 * and follows h through b(); i asks the next start to restart a running server, so that a new
 * port or certificate applies; isRunning says whether the server runs.
 */
public class WebService extends Service {

	public static boolean g = true;
	public static boolean h = true;
	public static boolean i = false;
	public static boolean isRunning = false;

	private static WebServer server = null;

	public static synchronized void b() {
		g = h;
		if (!h) stopServer();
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
			if (i) stopServer();
			i = false;
			if (server != null && server.running) return START_STICKY;

			final WebServer webServer = new WebServer(this);
			server = webServer;
			isRunning = true;

			// start() blocks in serve() until the server stops.
			new Thread(new Runnable() {
				public void run() {
					webServer.start();
					synchronized (WebService.class) {
						if (server == webServer) isRunning = false;
					}
				}
			}).start();
		}

		return START_STICKY;
	}
}
