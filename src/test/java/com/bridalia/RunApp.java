/*
 * Runs the whole app in Robolectric for a set time. It copies "pref" system properties into the
 * default preferences and feeds every AudioRecord from a WAV file paced in real time. It then
 * launches the main screen and polls for started services. Robolectric does not start services by
 * itself, so each queued intent is run here through a ServiceController within about 10 ms, while
 * the main looper is idled.
 */
package com.bridalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts the app as a phone would, in its host (see the README): -Dpref...=value settings, a 16-bit
 * WAV file (-Dmic) as the microphone, played in real time, and -Dseconds of running. Not a test of
 * the suite: run it with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * Samples of the first WAV channel; with no -Dmic it stays empty and the microphone delivers
     * silence.
     */
    private short[] wav = new short[0];
    private int wavRate = 8000;
    /**
     * Playback position in seconds, kept across recordings, so a restarted stream continues the
     * file where the previous one stopped.
     */
    private double wavSeconds;
    /**
     * The AudioRecord whose pacing startNanos and delivered describe.
     */
    private AudioRecord record;
    private long startNanos;
    private long delivered;

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            if (!name.startsWith("pref")) continue;
            // Only the exact strings "true" and "false" become booleans; all else, numbers
            // included, is stored as a string.
            if (value.equals("true") || value.equals("false")) prefs.putBoolean(name, Boolean.parseBoolean(value));
            else prefs.putString(name, value);
        }
        prefs.commit();
        if (System.getProperty("mic") != null) readWav(new File(System.getProperty("mic")));
        // Every AudioRecord the app creates reads its samples through read() below.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord audioRecord) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                        return read(audioRecord, buffer, offset, size);
                    }
                };
            }
        });
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");

        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        Map<String, ServiceController> services = new HashMap<>();
        long end = System.nanoTime() + Long.parseLong(System.getProperty("seconds", "30")) * 1000000000L;
        for (int startId = 1; System.nanoTime() < end; ) {
            // startId rises by one per intent across all services, so stopSelf(startId) in a
            // service behaves as with real starts.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; startId++) {
                String name = intent.getComponent().getClassName();
                // One controller per service class, created once, so later intents reach the same
                // instance as on a device.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, startId);
            }
            // Runs tasks posted to the main thread, such as the toasts and level updates that
            // StreamService posts.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The microphone: the file's samples at the recording's rate, each read returning when they would be recorded. */
    private synchronized int read(AudioRecord audioRecord, short[] buffer, int offset, int size) {
        int rate = audioRecord.getSampleRate();
        // A new AudioRecord restarts the pacing clock at zero delivered samples.
        if (audioRecord != record) {
            record = audioRecord;
            startNanos = System.nanoTime();
            delivered = 0;
        }
        // Sleeps until the last requested sample would have been recorded: at 8000 Hz with 160
        // delivered, a read of 160 returns 40 ms after the recording's first read.
        long wait = startNanos + (delivered + size) * 1000000000L / rate - System.nanoTime();
        try {
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
        }
        for (int k = 0; k < size; k++) {
            // Takes the nearest earlier file sample for the current time, which resamples a file
            // at another rate: a 44100 Hz file read at 8000 Hz advances about 5.5 samples each
            // step. Past the end it gives silence.
            int index = (int) (wavSeconds * wavRate);
            buffer[offset + k] = index < wav.length ? wav[index] : 0;
            wavSeconds += 1.0 / rate;
        }
        delivered += size;
        // Always returns the full count, so the recorder never sees an error code from this
        // source.
        return size;
    }

    /** Reads the first channel of a 16-bit PCM WAV file. */
    private void readWav(File file) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        // Skips the 12-byte RIFF header to reach the first chunk.
        data.position(12);
        while (data.remaining() >= 8) {
            int id = data.getInt();
            // Each chunk starts with its id and length, little-endian; the length is clipped to
            // what remains so a truncated file still reads.
            int length = Math.min(data.getInt(), data.remaining());
            if (id == 0x20746d66) { // "fmt "
                // Channel count and sample rate sit at offsets 2 and 4 of the fmt body; the sample
                // width is not read, so samples are taken as 16-bit.
                channels = data.getShort(data.position() + 2);
                wavRate = data.getInt(data.position() + 4);
            } else if (id == 0x61746164) { // "data"
                // Uses the fmt values only when fmt comes first, otherwise one channel at 8000 Hz;
                // 4000 data bytes in stereo give 1000 samples.
                wav = new short[length / 2 / channels];
                for (int k = 0; k < wav.length; k++) wav[k] = data.getShort(data.position() + 2 * k * channels);
            }
            // A chunk of odd length is followed by a pad byte, hence length & 1; the position is
            // clamped to the buffer's limit.
            data.position(Math.min(data.limit(), data.position() + length + (length & 1)));
        }
    }
}
