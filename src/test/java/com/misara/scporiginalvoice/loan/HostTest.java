package com.misara.scporiginalvoice.loan;

import static com.misara.scporiginalvoice.loan.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    public void theFileProviderServesADownloadedTrack() throws Exception {
        File folder = new File(AudioCacheMap.EMPTY.getCachePath());
        folder.mkdirs();
        // on a device the public Music folder lies in the external storage; Robolectric keeps them apart
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        File track = new File(folder, "track.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{1, 2, 3});
        }
        Uri uri = FileProvider.getUriForFile(app(), "com.misara.scporiginalvoice.loan.fileprovider", track);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.read(new byte[8]));
        }
    }

    @Test
    public void aLongPreferenceTitleWraps() {
        View view = LayoutInflater.from(app()).inflate(android.support.v7.preference.R.layout.preference, null);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app());
        preference.setTitle("Download every track of the playlist over a mobile network as well as over Wi-Fi");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertTrue(((TextView) view.findViewById(android.R.id.title)).getMaxLines() > 1);
    }
}
