/*
 * Robolectric tests of the settings screen. The first test opens the main screen and then the
 * settings over it. It checks that every preference exists and that the codec and IP summaries
 * follow changes. It checks that .p12 files on external storage are offered as certificates, then
 * goes back and expects the main screen to show the new IP and codec. The second test opens the
 * settings while the stored certificate file is not among those offered. Both share
 * StreamService.isStreaming and the default shared preferences with the app code.
 */
package com.bridalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    @Test
    public void opensEditsAndBackReloadsTheMainScreen() throws Exception {
        // The flag is static and outlives each test in the same run, so it is cleared before the
        // main screen is built.
        StreamService.isStreaming = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file is created before the settings screen is built, so it is on storage when the
        // certificate list is checked below.
        new File(Environment.getExternalStorageDirectory(), "mine.p12").createNewFile();

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        for (String key : new String[] {"prefCodec", "prefGain", "prefIP", "prefPort", "prefWebPort", "prefWebUser",
                "prefWebPass", "prefCertFile", "prefCertPass", "prefAutoStart", "prefStartAtBoot", "prefAudioSourceBT",
                "prefWebAccess"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        ListPreference codec = (ListPreference) settings.findPreference("prefCodec");
        assertEquals("G.722", codec.getSummary());
        // Calls the listener directly in place of a dialog choice; the value "11" must then show
        // as the entry "L16 44.1 kHz mono".
        codec.getOnPreferenceChangeListener().onPreferenceChange(codec, "11");
        assertEquals("L16 44.1 kHz mono", codec.getSummary());

        ListPreference cert = (ListPreference) settings.findPreference("prefCertFile");
        // The fixed first value "0" comes ahead of the one file name found on storage.
        assertEquals(Arrays.asList("0", "mine.p12"), Arrays.asList(cert.getEntryValues()));

        EditTextPreference ip = (EditTextPreference) settings.findPreference("prefIP");
        EditText editor = ip.getEditText();
        editor.setText("127.0.0.9");
        // The summary follows the typed text although no dialog is confirmed, so nothing is stored
        // yet and the next line writes the value by hand.
        assertEquals("127.0.0.9", ip.getSummary());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("prefIP", "127.0.0.9").commit();

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Runs the queued main-thread work, so the main screen has come back to the front and
        // reloaded before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.9", ((EditText) main.findViewById(R.id.etextIP)).getText().toString());
        // Only the listener call set the codec to "11", so the value reached storage through that
        // path.
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(settings).getString("prefCodec", ""));
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.radiobuttonL16)).isChecked());
    }

    @Test
    public void opensWithACertificateFileThatIsNoLongerListed() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefCertFile", "gone.p12").commit();
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // "gone.p12" matches no entry, so the screen still opens and simply shows no summary.
        assertNull(settings.findPreference("prefCertFile").getSummary());
    }
}
