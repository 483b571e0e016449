/*
 * Streams the microphone as RTP. onStartCommand starts a worker thread that runs stream() and then
 * stops the service for that start. stream() derives the sample rate, frame length and payload
 * size from the codec and opens the recorder, optional Bluetooth SCO and encoder. It then loops:
 * read 20 ms, apply gain, report the peak to the level bar, queue the encoded payload to the
 * RtpSender. The static isStreaming flag is the only stop signal, polled during and between reads;
 * failures go through fail(), and the finally block releases whatever was opened.
 */
package com.bridalia;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ProgressBar;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Records the microphone, encodes it 20 ms at a time with the codec the intent names (its RTP
 * payload type) and hands each payload to an RtpSender, for as long as isStreaming stays set.
 */
public class StreamService extends Service {

	/**
	 * Read by RootRequestHandler and the main screen, and set by the main screen and by boot
	 * starts; clearing it ends the loop in stream() after the current frame.
	 */
	public static boolean isStreaming = false;
	public static String localAddress = "";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {

		// A start from BootUpReceiver comes with no flag set, so it is set here.
		if (intent.getBooleanExtra("boot", false)) isStreaming = true;

		new Thread(new Runnable() {
			public void run() {
				stream(intent);
				// stopSelf(startId) stops the service only when no later start has arrived, so a
				// stream begun by a newer start keeps the service alive.
				stopSelf(startId);
			}
		}).start();

		// If the system kills the service it is not recreated; streaming resumes only on a new
		// start.
		return START_NOT_STICKY;
	}

	private void stream(Intent intent) {

		String ip = intent.getStringExtra("ip");
		int port = intent.getIntExtra("port", 55555);
		int gain = intent.getIntExtra("gain", 0);
		boolean btHeadset = intent.getBooleanExtra("btheadset", false);
		byte codec = intent.getByteExtra("codec", (byte) 9);

		int rate;
		switch (codec) {
			case 6: case 9: rate = 16000; break;
			case 16: rate = 11025; break;
			case 17: rate = 22050; break;
			case 11: rate = 44100; break;
			default: rate = 8000;
		}
		// 20 ms of sound, kept even since DVI4 packs two samples a byte.
		int samples = (rate / 50) & ~1;
		// One byte per sample for codecs 0, 8 and any codec without its own case. Codec 16:
		// 11025/50 = 220 samples, so 4 + 110 = 114 bytes. Codec 17: 441 masked to 440 samples, 224
		// bytes. Codec 11: 882 samples at two bytes, 1764 bytes.
		int payloadSize;
		switch (codec) {
			case 3: payloadSize = 33; break;
			case 5: case 6: case 16: case 17: payloadSize = 4 + samples / 2; break;
			case 9: case 96: payloadSize = samples / 2; break;
			case 11: payloadSize = samples * 2; break;
			default: payloadSize = samples;
		}
		// G.722 samples at 16000 Hz but its RTP clock runs at 8000.
		int timestampStep = codec == 9 ? samples / 2 : samples;
		// Gain in decibels to a linear factor: 6 gives about 1.995, 0 gives 1, and -6 about 0.5.
		double factor = Math.pow(10, gain / 20.0);

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		AudioRecord recorder = null;
		RtpSender sender = null;
		GSM gsm = null;
		G722 g722 = null;
		G726 g726 = null;
		// Reset only once, before the first frame, and then used for every packet of this stream.
		AdpcmEncoder adpcm = new AdpcmEncoder();
		adpcm.reset();

		try {
			InetAddress address = InetAddress.getByName(ip);

			// Each encoder is stored only after init() returns, so the finally block releases only
			// encoders whose init completed.
			if (codec == 3) { GSM encoder = new GSM(); encoder.init(); gsm = encoder; }
			if (codec == 9) { G722 encoder = new G722(); encoder.init(); g722 = encoder; }
			if (codec == 96) { G726 encoder = new G726(); encoder.init(); g726 = encoder; }

			if (btHeadset) {
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(true);
			}

			// At least four frames of 16-bit samples, for example 160 samples give 1280 bytes,
			// unless the platform minimum is larger.
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), samples * 8);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			recorder.startRecording();

			sender = new RtpSender(20, timestampStep, payloadSize, codec, address, port);
			sender.start();

			// Also shown on the web page through RootRequestHandler.
			MainActivity.statusMessage = "Streaming to " + ip + ":" + port;

			short[] buffer = new short[samples];
			boolean streaming;
			do {
				// If isStreaming is cleared mid-frame the read stops early and the rest of the
				// buffer keeps the previous frame's samples; that last frame is still encoded and
				// sent. A negative count is an error code and ends the stream through the general
				// catch.
				for (int n = 0; n < samples && isStreaming; ) {
					int read = recorder.read(buffer, n, samples - n);
					if (read < 0) throw new IllegalStateException("read " + read);
					n += read;
				}

				int peak = 0;
				for (int k = 0; k < samples; k++) {
					// Math.round yields a long, clamped to the 16-bit range before the cast: 20000
					// at +6 dB gives about 39905, stored as 32767.
					int s = (int) Math.max(-32768, Math.min(32767, Math.round(buffer[k] * factor)));
					buffer[k] = (short) s;
					peak = Math.max(peak, Math.abs(s));
				}
				// Percent of full scale: a peak of 7981 gives 798100 / 32768 = 24.
				showLevel(peak * 100 / 32768);

				byte[] payload = new byte[payloadSize];
				switch (codec) {
					case 0: for (int k = 0; k < samples; k++) payload[k] = linearToUlaw(buffer[k]); break;
					case 8: for (int k = 0; k < samples; k++) payload[k] = linearToAlaw(buffer[k]); break;
					case 3: gsm.encodeFrame(buffer, payload, 0); break;
					case 9: g722.encodeFrame(buffer, payload, 0); break;
					case 96: g726.encodeFrame(buffer, payload, 0); break;
					case 11:
						for (int k = 0; k < samples; k++) {
							// Big-endian 16-bit samples, high byte first.
							payload[2 * k] = (byte) (buffer[k] >> 8);
							payload[2 * k + 1] = (byte) buffer[k];
						}
						break;
					// Every codec without its own case, including 5, 6, 16 and 17, is encoded by
					// the AdpcmEncoder.
					default: adpcm.encode(buffer, payload, samples);
				}

				// The last packet goes out with running cleared, so the sender ends after it.
				streaming = isStreaming;
				sender.running = streaming;
				sender.queue.add(payload);
			} while (streaming);

			MainActivity.statusMessage = "Stopped";

		} catch (UnknownHostException e) {
			fail("Unknown address " + ip);
		} catch (UnsatisfiedLinkError e) {
			fail("Codec library not loaded");
		} catch (Exception e) {
			// Everything else, including the IllegalStateException thrown above for a negative
			// read, is reported as no microphone.
			fail("No microphone");
		} finally {
			// Ends the sender after an exception too, when no last packet went out with running
			// cleared.
			if (sender != null) sender.running = false;
			if (recorder != null) recorder.release();
			if (btHeadset) {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
			if (gsm != null) gsm.release();
			if (g722 != null) g722.release();
			if (g726 != null) g726.release();
		}
	}

	/** Says why streaming stopped, clears isStreaming and lets the main screen refresh its controls. */
	private void fail(String message) {
		MainActivity.statusMessage = message;
		isStreaming = false;
		// Toasts must be shown on the main thread, while fail() runs on the streaming thread,
		// hence the post.
		mainHandler.post(new ToastRunnable(getApplicationContext(), message));
		if (MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(0);
	}

	private void showLevel(final int level) {
		// Read once into a final local so the posted task uses the bar seen now; the view is
		// changed only on the main thread.
		final ProgressBar bar = MainActivity.levelBar;
		if (bar == null) return;
		mainHandler.post(new Runnable() {
			public void run() {
				bar.setProgress(level);
			}
		});
	}

	/** The segment of a G.711 sample: the position of its highest bit from 0x100 up, 0 below. */
	private static int segment(int magnitude) {
		int segment = 7;
		// Trace: 0x84 has no bit from 0x4000 down to 0x100 set, so the loop runs down to segment
		// 0; 0x1234 stops at bit 0x1000, segment 5.
		for (int bit = 0x4000; (magnitude & bit) == 0 && segment > 0; bit >>= 1) segment--;
		return segment;
	}

	static byte linearToUlaw(short sample) {
		int sign = sample < 0 ? 0x80 : 0;
		// Clipping to 32635 and adding the bias 0x84 keeps the sum within 32767. Sample 0 becomes
		// 132, which is segment 0 with mantissa 0, and the inverted byte is 0xFF.
		int magnitude = Math.min(Math.abs((int) sample), 32635) + 0x84;
		int segment = segment(magnitude);
		return (byte) ~(sign | (segment << 4) | ((magnitude >> (segment + 3)) & 0x0F));
	}

	static byte linearToAlaw(short sample) {
		int mask = sample < 0 ? 0x55 : 0xD5;
		// -sample - 1 maps -32768 to 32767, so the magnitude never overflows 16 bits; the two
		// masks differ only in bit 0x80, which carries the sign, so sample 0 encodes to 0xD5.
		int magnitude = sample < 0 ? -sample - 1 : sample;
		int segment = segment(magnitude);
		// Segment 0 shifts by 4 like segment 1, so magnitudes below 0x200 map linearly.
		return (byte) (((segment << 4) | ((magnitude >> (segment == 0 ? 4 : segment + 3)) & 0x0F)) ^ mask);
	}
}
