/*
 * Runs an HTTPS server built on HttpCore. The constructor sets up an HttpService with response
 * interceptors and a handler for "/". start() loads a PKCS12 keystore, either from an encrypted
 * raw resource or from a user-chosen .p12 file. It then calls serve(), which opens a TLS server
 * socket on the configured port and gives each accepted connection its own ConnectionWorker
 * thread. stop() clears the volatile running flag and closes the socket, which ends the accept
 * loop. Start failures are reported through lastError and WebService.isRunning.
 */
package com.bridalia;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.android.gms.common.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer {

	/**
	 * This is static, so the text of the last start failure outlives the instance; start() clears
	 * it on each new attempt.
	 */
	public static String lastError = "";
	public SSLServerSocket serverSocket;
	public volatile boolean running = false;
	private Context context = null;
	private BasicHttpProcessor httpProcessor = null;
	private BasicHttpParams httpParams = null;
	private HttpService httpService = null;
	private HttpRequestHandlerRegistry registry = null;
	KeyStore keyStore;
	KeyParams keyParams = new KeyParams();
	public String statusMessage;
	
	/**
	 * Settings for decrypt: the PBKDF2 iteration count, the derived key length in bits, a fixed
	 * 16-byte IV the size of one AES block, and the salt in data, which start() fills from a
	 * string resource.
	 */
	static class KeyParams {
		
		public int iterations = 1000;
		public int keyLength = 256;
		public byte[] iv = { 0x2a, 0x26, (byte) 0xf9, 0x4b, (byte) 0x95, (byte) 0x91, (byte) 0x91, 0x6b,
				(byte) 0xb5, (byte) 0xc8, 0x1c, 0x20, (byte) 0x88, (byte) 0xc6, 0x7b, 0x0e };
		public byte[] data;
	}
	
	/**
	 * Derives an AES key from passwd and params with PBKDF2-HMAC-SHA1, then decrypts data with
	 * AES-CBC and PKCS5 padding. Any failure is printed and returns an empty array instead of
	 * throwing.
	 */
	public static byte[] decrypt(String passwd, byte[] data, KeyParams params) {
		
		byte[] r;
		
		PBEKeySpec ps = new PBEKeySpec(
				passwd.toCharArray(),
				params.data,
				params.iterations,
				params.keyLength);
		
		r = new byte[0];
		
		try {
			SecretKey s = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(ps);
    	
			byte[] key = s.getEncoded();
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(params.iv));
			r = cipher.doFinal(data);
    	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return r;
	}

	public void serve () {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(
					KeyManagerFactory.getDefaultAlgorithm());
		
			// The key password must match the one used to load the keystore in start(): the
			// package name for the built-in certificate, or the prefCertPass text otherwise.
			if("0".equals(PreferenceManager.getDefaultSharedPreferences(context).
				getString("prefCertFile", "0"))) {
				kmf.init(keyStore,
						 context.getPackageName().toCharArray());
			} else {
				kmf.init(keyStore,
					PreferenceManager.getDefaultSharedPreferences(context).
					getString("prefCertPass", "0").toCharArray());
			}
		
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), null, null);
		
			// If prefWebPort is missing, port 0 is used and the system picks a free port. A
			// non-numeric value throws, and the exception is caught below.
			serverSocket = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(
				Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prefWebPort", "0")));
			serverSocket.setEnabledCipherSuites(sc.getDefaultSSLParameters().getCipherSuites());
			serverSocket.setEnabledProtocols(sc.getDefaultSSLParameters().getProtocols());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Any setup failure above leaves no socket, so serve returns at once with running
			// cleared.
			if (this.serverSocket == null) {
				running = false;
				return;
			}
			
			this.serverSocket.setReuseAddress(true);
			
			// This loop blocks the calling thread until stop(). Each accepted socket is bound with
			// httpParams and served on its own non-daemon ConnectionWorker. When stop() closes the
			// socket, accept throws, the IOException is skipped, and the cleared flag ends the
			// loop.
			while (running) {
				try {
					
					final Socket socket = this.serverSocket.accept();
					
					final DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					
					conn.bind(socket, this.httpParams);

					final Thread t = new ConnectionWorker(this.httpService, conn);
					t.setDaemon(false);
					t.start();
					
				} catch (IOException ex) {					
					continue;
				}
			}

			this.serverSocket.close();

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		running = false;
	}

	public WebServer(Context context) {
		setContext(context);

		this.httpProcessor = new BasicHttpProcessor();

		this.httpParams = new BasicHttpParams();
		// Each connection gets a 5000 ms read timeout, 8 KiB socket buffers, no stale-connection
		// check, and Nagle's algorithm turned off.
		this.httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);

		// These interceptors add the Date, Server, content-length or transfer-encoding, and
		// Connection headers to every response.
		this.httpProcessor.addInterceptor(new ResponseDate());
		this.httpProcessor.addInterceptor(new ResponseServer());
		this.httpProcessor.addInterceptor(new ResponseContent());
		this.httpProcessor.addInterceptor(new ResponseConnControl());
		
		this.httpService = new HttpService(
				this.httpProcessor,
				new DefaultConnectionReuseStrategy(),
				new DefaultHttpResponseFactory());

		this.registry = new HttpRequestHandlerRegistry();
		// Requests are dispatched by path to the RootRequestHandler registered under "/".
		this.registry.register("/", new RootRequestHandler(context));

		this.httpService.setParams(this.httpParams);
		this.httpService.setHandlerResolver(this.registry);
	}

	public void setContext(Context c) {
		this.context = c;
	}
	
	public void start() {

		// A second call while the server is running does nothing.
		if (!running) {
			running = true;
			lastError = "";
			try {

				keyStore = KeyStore.getInstance("PKCS12");
				// The salt is this string resource's bytes in the platform default charset.
				keyParams.data = context.getResources().getString(R.string.html_refresh_1sec).getBytes();
			} catch (Exception e) {
				running = false;
				e.printStackTrace();
			}

			InputStream fis = null;

			try {
				String certFile = PreferenceManager.getDefaultSharedPreferences(context).getString("prefCertFile", "0");
				// Values from the settings list are either "0" or names ending in ".p12", so a
				// trailing 0 selects only the built-in choice.
				if(certFile.endsWith("0")) {
					// the built-in certificate is stored encrypted in the raw resources
					byte[] data = IOUtils.readInputStreamFully(context.getResources().openRawResource(R.raw.bridalia));

					// The decryption password is another string resource. The decrypted bytes form
					// a PKCS12 store whose password is the package name.
					byte[] cert = decrypt(context.getResources().getString(R.string.html_header), data, keyParams);
							
					fis = new ByteArrayInputStream(cert);
				
					keyStore.load(fis, context.getPackageName().toCharArray());
				} else {
					
			         fis = new FileInputStream(
			        		 Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + certFile );

			         keyStore.load(fis, PreferenceManager.getDefaultSharedPreferences(context).getString("prefCertPass", "0").toCharArray());
				}
				fis.close();
			} catch (Exception e) {
				// Any failure here, including the case where the keystore lookup above failed and
				// left keyStore null, records the error for WebService and skips serving.
				running = false;
				e.printStackTrace();
				WebService.isRunning = false;
				lastError = e.toString();
			}

			// serve() runs on this same thread, so start() returns only after the server stops.
			if(running)
				serve();
		}
	}

	public void stop() {
		// Clearing running before closing the socket makes the blocked accept in serve fail and
		// its loop exit; workers already started keep running.
		running = false;

		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (IOException ignore) {
			}
		}
	}
}
