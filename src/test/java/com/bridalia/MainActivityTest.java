/*
 * Robolectric checks of the main screen. They cover the target radio buttons and the fields and
 * codec choices those lock, auto-start at launch, the menu while streaming, and the back button.
 * Preferences are written before each launch because the activity reads them when it is set up.
 * The static isStreaming flag is reset so no test inherits another's state.
 */
package com.bridalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        StreamService.isStreaming = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("prefIP", "127.0.0.2").putString("prefPort", "5004").putString("prefCodec", "0").commit();
        // setup() drives the activity through create, start and resume, so the saved settings are
        // already applied to the views.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void choose(int id) {
        ((RadioButton) activity.findViewById(id)).performClick();
    }

    @Test
    public void targetChoicesDriveTheFields() {
        EditText ip = field(R.id.etextIP), port = field(R.id.etextPort);
        // Default: saved settings, locked
        assertEquals("127.0.0.2", ip.getText().toString());
        assertEquals("5004", port.getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.radiobuttonG711u)).isChecked());
        // The default target shows the saved values read-only, and the GSM choice is disabled in
        // this mode.
        assertFalse(ip.isEnabled() || port.isEnabled());
        assertFalse(activity.findViewById(R.id.radiobuttonGSM).isEnabled());

        // Each fixed target writes its own address and locks the IP field, but unlocks the port
        // and enables GSM.
        String[] fixed = {"255.255.255.255", "239.1.1.1", "192.168.43.1"};
        int[] ids = {R.id.radiobuttonBroadcast, R.id.radiobuttonMulticast, R.id.radiobuttonAndroidAP};
        for (int k = 0; k < ids.length; k++) {
            choose(ids[k]);
            assertEquals(fixed[k], ip.getText().toString());
            assertFalse(ip.isEnabled());
            assertTrue(port.isEnabled());
            assertTrue(activity.findViewById(R.id.radiobuttonGSM).isEnabled());
        }

        choose(R.id.radiobuttonManual);
        assertTrue(ip.isEnabled() && port.isEnabled());
        ip.setText("10.1.2.3");
        port.setText("6000");

        // Going back to the default target discards the manual edits and restores the saved
        // address and port.
        choose(R.id.radiobuttonDefault);
        assertEquals("127.0.0.2", ip.getText().toString());
        assertEquals("5004", port.getText().toString());
        assertFalse(port.isEnabled());
    }

    @Test
    public void autoStartStreamsTheSavedSettingsAtLaunch() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefAutoStart", true).commit();
        // A fresh activity is needed because auto-start is checked at launch, after the preference
        // is saved.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StreamService.isStreaming);
        Intent stream = shadowOf(activity).getNextStartedService();
        assertEquals(StreamService.class.getName(), stream.getComponent().getClassName());
        assertEquals("127.0.0.2", stream.getStringExtra("ip"));
        // The port saved as the string "5004" arrives as an int extra, and codec "0" as a byte;
        // the lookup default of 9 shows the extra was really set.
        assertEquals(5004, stream.getIntExtra("port", 0));
        assertEquals(0, stream.getByteExtra("codec", (byte) 9));
        // The launch set the shared static flag, so it is cleared again for the tests that follow.
        StreamService.isStreaming = false;
    }

    @Test
    public void menuOpensSettingsAndPolicyUnlessStreaming() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), settings.getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_policy));
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the scheme of the policy address is checked.
        assertEquals("https", policy.getData().getScheme());

        StreamService.isStreaming = true;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // While streaming, the settings item starts no activity and a toast explains why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Menu disabled while streaming", ShadowToast.getTextOfLatestToast());
        StreamService.isStreaming = false;
    }

    @Test
    public void backStopsStreamingAndFinishes() {
        StreamService.isStreaming = true;
        // Back must re-enable the web service even though its setting was turned off beforehand.
        WebService.enabledSetting = false;
        activity.onBackPressed();
        assertFalse(StreamService.isStreaming);
        assertTrue(WebService.isEnabled && WebService.enabledSetting);
        assertTrue(activity.isFinishing());
    }
}
