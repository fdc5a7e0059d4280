/*
 * Checks, each test on its own, pieces the host loads through the manifest or layout. One reads
 * Glide's decode format by reflection. One writes three bytes into the cache folder and reads them
 * back through a FileProvider content URI. One shows a preference screen built in code inside a
 * bare FragmentActivity and inspects the title view.
 */
package com.misara.scporiginalvoice.loan;

import static com.misara.scporiginalvoice.loan.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The pieces that the host loads: the Glide module, the FileProvider, the preference control. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void glideTakesTheAppsModuleFromTheManifest() {
        Glide glide = Glide.get(app());
        // getDecodeFormat is not public, so it is called by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    public void theFileProviderServesADownloadedTrack() throws Exception {
        // The cache folder of the empty map is the one the provider has to cover; mkdirs makes
        // sure it exists before the file is written.
        File folder = new File(AudioCacheMap.EMPTY.getCachePath());
        folder.mkdirs();
        // on a device the public Music folder lies in the external storage; Robolectric keeps them apart
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        File track = new File(folder, "track.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The authority must match a provider declared for the app, or getUriForFile throws an
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(app(), "com.misara.scporiginalvoice.loan.fileprovider", track);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            // Getting exactly 3 bytes back, with room for 8, shows the content came from the
            // written file.
            assertEquals(3, in.read(new byte[8]));
        }
    }

    @Test
    public void aLongPreferenceTitleWrapsOnAPreferenceScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Screen screen = new Screen();
        // commitNow and the idle below make the list populated before the test reads its first
        // child.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = screen.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals(Screen.TITLE, title.getText().toString());
        // A maximum of more than one line means a long title can wrap instead of being cut to one
        // line.
        assertTrue(title.getMaxLines() > 1);
    }

    /** A preference screen as the README shows it, built in code. */
    public static class Screen extends PreferenceFragmentCompat {
        static final String TITLE = "Download every track of the playlist over a mobile network as well as over Wi-Fi";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getPreferenceManager().getContext());
            preference.setTitle(TITLE);
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }
}
