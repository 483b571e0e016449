/*
 * Robolectric tests that run StreamService end to end against a UDP socket on the loopback
 * address. The fake microphone plays a sine, and the tests check the received RTP packets' header
 * fields, sizes and samples. Each test starts the service through the main screen, a boot
 * broadcast or a direct intent. Most end with stopAndExpectEnd(), which clears the shared
 * isStreaming flag and waits for the packets to stop and the service to stop itself.
 */
package com.bridalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    /** The microphone: a 4000-amplitude sine of 40 samples a period, read at about four times real time. */
    static class Sine implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Carries on across reads, so the wave has no jump between frames.
         */
        int position;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int k = 0; k < size; k++) buffer[offset + k] = sine(position + k);
            position += size;
            try {
                // 5 ms per read against 20 ms of sound at 8000 Hz gives the fourfold speed.
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            return size;
        }
    }

    static short sine(int n) {
        // A period of 40 samples; n = 10 gives the peak of 4000.
        return (short) Math.round(4000 * Math.sin(2 * Math.PI * n / 40));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private DatagramSocket socket;

    @Before
    public void setUp() throws Exception {
        StreamService.isStreaming = false;
        ShadowAudioRecord.setSource(new Sine());
        // Port 0 picks a free port, which each test passes as the stream's target.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Long enough for a service thread to start and send its first packet.
        socket.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        StreamService.isStreaming = false;
        socket.close();
    }

    static ServiceController<? extends Service> startNext(Class<? extends Service> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Start id 1 matches the only start, so the service's stopSelf(startId) takes effect.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        // Copies only the received length, so packet sizes can be compared.
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        return data;
    }

    /** Clears isStreaming, then expects the stream to end and the service to stop itself. */
    private void stopAndExpectEnd(ServiceController<? extends Service> controller) throws Exception {
        StreamService.isStreaming = false;
        // After the flag is cleared only the last frames should arrive; 50 packets without a 500
        // ms gap mean the stream kept going.
        socket.setSoTimeout(500);
        try {
            for (int k = 0; k < 50; k++) receive();
            throw new AssertionError("still streaming");
        } catch (SocketTimeoutException expected) {
        }
        // stopSelf runs on the streaming thread, so this polls for up to about one second.
        for (int k = 0; k < 50 && !shadowOf(controller.get()).isStoppedBySelf(); k++) Thread.sleep(20);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        socket.setSoTimeout(5000);
    }

    private static int ulaw(byte b) {
        // Decodes a u-law byte as the inverse of linearToUlaw: 0xFF decodes to 0, and a set sign
        // bit gives a value of zero or below.
        int u = ~b & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    @Test
    public void startButtonStreamsTheMicrophoneAndStopEndsIt() throws Exception {
        // 6 dB gives a factor of about 1.995, roughly doubling the sine.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefGain", "6").commit();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.radiobuttonManual)).performClick();
        ((EditText) main.findViewById(R.id.etextIP)).setText("127*0*0#1");
        ((EditText) main.findViewById(R.id.etextPort)).setText(String.valueOf(socket.getLocalPort()));
        ((RadioButton) main.findViewById(R.id.radiobuttonG711u)).performClick();
        Button start = main.findViewById(R.id.btStart);
        start.performClick();
        assertTrue(StreamService.isStreaming);
        assertEquals("Stop", start.getText().toString());

        ServiceController<? extends Service> controller = startNext(StreamService.class);
        byte[] first = receive();
        // 12 bytes of RTP header plus 160 one-byte u-law samples, 20 ms at 8000 Hz.
        assertEquals(12 + 160, first.length);
        // Second header byte 0: payload type 0 with the marker bit clear.
        assertEquals(0, first[1]);
        // +6 dB doubles the sine; u-law keeps it within a few percent
        for (int k = 0; k < 160; k++) {
            // The tolerance of 300 covers the u-law step near 8000 and the 1.995 factor: at k = 10
            // the sine is 4000, the doubled value is 8000, and about 7981 is sent.
            assertEquals(2 * sine(k), ulaw(first[12 + k]), 300);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The peak 7981 gives 798100 / 32768 = 24 percent.
        assertEquals(24, MainActivity.levelBar.getProgress());

        // A second click on the same button stops streaming and restores its label.
        start.performClick();
        assertFalse(StreamService.isStreaming);
        assertEquals("Start", start.getText().toString());
        stopAndExpectEnd(controller);
    }

    @Test
    public void everyCodecSendsItsRtpPackets() throws Exception {
        // payload type, payload bytes, timestamp step
        int[][] codecs = {{0, 160, 160}, {8, 160, 160}, {3, 33, 160}, {5, 84, 160}, {6, 164, 320},
                {16, 114, 220}, {17, 224, 440}, {9, 160, 160}, {96, 80, 160}, {11, 1764, 882}};
        for (int[] codec : codecs) {
            // Set directly because this intent bypasses the main screen, and stream() loops only
            // while the flag is set.
            StreamService.isStreaming = true;
            Intent intent = new Intent(app, StreamService.class).putExtra("ip", "127.0.0.1")
                    .putExtra("port", socket.getLocalPort()).putExtra("gain", 0)
                    .putExtra("btheadset", false).putExtra("codec", (byte) codec[0]);
            ServiceController<StreamService> controller =
                    Robolectric.buildService(StreamService.class, intent).create().startCommand(0, 1);
            // The first packet only serves as the reference for sequence and timestamp
            // differences.
            byte[] previous = receive();
            for (int k = 0; k < 2; k++) {
                byte[] packet = receive();
                String name = "payload type " + codec[0];
                assertEquals(name, 12 + codec[1], packet.length);
                // 0x80 is RTP version 2 with no padding, extension or CSRC entries.
                assertEquals(name, (byte) 0x80, packet[0]);
                assertEquals(name, codec[0], packet[1]);
                // The sequence number is the 16-bit word at offset 2 and the timestamp the 32-bit
                // word at offset 4, both big-endian.
                assertEquals(name, 1, word(packet, 2, 2) - word(previous, 2, 2));
                assertEquals(name, codec[2], word(packet, 4, 4) - word(previous, 4, 4));
                previous = packet;
            }
            stopAndExpectEnd(controller);
        }
    }

    @Test
    public void aMulticastStreamReleasesItsPortWhenItEnds() throws Exception {
        // Binding port 0 and closing again finds a port that was free a moment ago.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        StreamService.isStreaming = true;
        Intent intent = new Intent(app, StreamService.class).putExtra("ip", "239.255.0.1")
                .putExtra("port", port).putExtra("gain", 0).putExtra("btheadset", false).putExtra("codec", (byte) 0);
        Robolectric.buildService(StreamService.class, intent).create().startCommand(0, 1);
        // Gives the service time to open its socket before the flag is cleared.
        Thread.sleep(200);
        StreamService.isStreaming = false;
        for (int k = 0; k < 50; k++) {
            try {
                // Binding succeeds only once the stream has given the port up; up to 50 tries 100
                // ms apart, about five seconds.
                new DatagramSocket(port).close();
                return;
            } catch (java.net.BindException stillOpen) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the multicast socket still holds port " + port);
    }

    private static long word(byte[] data, int offset, int size) {
        long value = 0;
        // Big-endian: bytes 0x01, 0x02 give 258.
        for (int k = 0; k < size; k++) value = value << 8 | (data[offset + k] & 0xFF);
        return value;
    }

    @Test
    public void deniedRecordAudioToasts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a granted RECORD_AUDIO permission, the click asks for it instead of starting the
        // service.
        main.findViewById(R.id.btStart).performClick();
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The denial arrives with request code 101; it must toast, leave the flag clear and start
        // no service.
        main.onRequestPermissionsResult(101, new String[] {"android.permission.RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("No record audio permission", ShadowToast.getTextOfLatestToast());
        assertFalse(StreamService.isStreaming);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMicrophoneFailureStopsAndToasts() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A negative count makes stream() throw, and its general catch reports no
                // microphone.
                return -3;
            }
        });
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btStart).performClick();
        ServiceController<? extends Service> controller = startNext(StreamService.class);
        // The failure is handled on the service thread, so this waits up to two seconds for the
        // flag to clear.
        for (int k = 0; k < 100 && StreamService.isStreaming; k++) Thread.sleep(20);
        assertFalse(StreamService.isStreaming);
        // Runs what the service posted to the main thread, so the toast and the button label can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No microphone", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", ((Button) main.findViewById(R.id.btStart)).getText().toString());
        // No payload was queued, so no packets should arrive and the service should stop itself.
        stopAndExpectEnd(controller);
    }

    @Test
    public void bootStartsStreamingOnlyWithStartAtBoot() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Without prefStartAtBoot the broadcast must start no service.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefStartAtBoot", true)
                .putBoolean("prefWebAccess", true).putString("prefIP", "127.0.0.1")
                .putString("prefPort", String.valueOf(socket.getLocalPort())).putString("prefCodec", "8").commit();
        // Cleared first, so the assertion below shows that the boot broadcast set it.
        WebService.restartRequested = false;
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<? extends Service> controller = startNext(StreamService.class);
        assertTrue(StreamService.isStreaming);
        // Second header byte 8 matches the saved codec "8".
        assertEquals(8, receive()[1]);
        stopAndExpectEnd(controller);

        // With prefWebAccess set, a web service start is queued after the stream's start.
        Intent web = shadowOf(app).getNextStartedService();
        assertEquals(WebService.class.getName(), web.getComponent().getClassName());
        assertTrue(WebService.restartRequested);
        // Static, so it is reset for the tests that follow.
        WebService.restartRequested = false;
    }
}
