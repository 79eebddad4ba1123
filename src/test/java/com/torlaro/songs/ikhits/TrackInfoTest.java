/*
 * Robolectric tests that drive the Audio573050 activity through its playlist rows' context menus.
 * They cover the track info dialog for an asset, whose tags come from the shadowed
 * MediaMetadataRetriever, and for a live stream, whose stats come from /7.html on a local
 * WebServer, plus the error paths. They also cover setting a sound through the write-settings and
 * storage permission steps. Every test calls open() first; the helpers pick menu entries, press OK
 * and read the latest dialog's views, and phone.settle() runs after each action whose outcome is
 * then checked.
 */
package com.torlaro.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Group ids of the row context menu entries that pick() selects by.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, TRACK_INFO = 6;
    /**
     * The expected dialog titles join the name and the tag or song title with two platform line
     * separators.
     */
    private static final String LF = System.lineSeparator();
    private Phone phone;
    private Audio573050 activity;

    /**
     * Builds a fresh Phone and launches the activity as the launcher would; setup() takes it
     * through create, start and resume.
     */
    private void open() {
        phone = new Phone();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(phone.app, Audio573050.class);
        activity = Robolectric.buildActivity(Audio573050.class, launch).setup().get();
        phone.settle();
    }

    // Picks the entry of that group from the row's own context menu
    private void pick(int group, int row) {
        // The row is the view at that position inside the recycler view's first child, the
        // LinearLayout holding one view per adapter position.
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(row).createContextMenu(rowMenu);
        MenuItem item = null;
        // If several entries share the group, the last one wins; if none does, item stays null and
        // the assertion below throws a NullPointerException.
        for (int i = 0; i < rowMenu.size(); i++) {
            if (rowMenu.getItem(i).getGroupId() == group) {
                item = rowMenu.getItem(i);
            }
        }
        // The chosen entry's item id must equal the row position, which is how the activity knows
        // which row was picked.
        assertEquals(row, item.getItemId());
        // Calls the activity's handler directly, as selecting the entry would.
        activity.onContextItemSelected(item);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this process's uid and the app's package to allowed
        // or errored.
        shadowOf(phone.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                phone.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper tasks the click posted, so their effects are in place before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // Views are looked up in the most recently shown dialog only.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * A shown view must be VISIBLE and a hidden one GONE; INVISIBLE fails either way.
     */
    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(shown ? View.VISIBLE : View.GONE, view(id).getVisibility());
        }
    }

    // Robolectric's showDialog prepares a dialog only when it creates it, and its removeDialog drops
    // the dialog without dismissing it: the views are checked on the first track info dialog only
    @Test
    public void trackInfoOfAssetShowsItsTags() {
        open();
        // AssetInfoLoader hands the retriever the asset's file descriptor: key it by name
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The title carries surrounding spaces, and the dialog is expected to show it trimmed as
        // "Tag Title".
        String[] tags = { " Tag Title ", "Artist", "Album", "1999" };
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata("asset", keys[i], tags[i]);
        }
        pick(TRACK_INFO, 0);
        // While the tags load, a ProgressDialog is the latest dialog and is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        phone.settle();
        // No dialog with id 3 exists after loading; the one showing is dialog id 2.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() == shadowOf(activity).getDialogById(2) && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Tone" + LF + LF + "Tag Title", text(R.id.title_text));
        assertEquals("Artist|Album|1999", text(R.id.artist_text) + "|" + text(R.id.album_text) + "|" + text(R.id.year_text));
        assertShown(true, R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.album_line, R.id.year_heading, R.id.year_line,
                R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text);
        assertShown(false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void trackInfoOfLiveStreamShowsShoutcastStats() throws Exception {
        open();
        // The server stays up until after settle(), so the fetch completes inside the try block.
        try (WebServer web = new WebServer()) {
            // Worked example from the expected text: 5 listeners, the 1 shown as online, peak 10,
            // maximum 100, 4 unique, 128 kbps, and everything after the sixth field, commas
            // included, as the song title.
            web.put("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Artist - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8));
            // Row 3 is the live stream.
            pick(TRACK_INFO, 3);
            phone.settle();
        }
        assertEquals("Hits Radio (live)" + LF + LF + "Artist - Song, Live", text(R.id.title_text));
        assertEquals(String.join(LF, "Stream is online", "Listeners: 5 (4 unique)", "Peak listeners: 10", "Maximum listeners: 100",
                "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
        assertShown(true, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        assertShown(false, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
                R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text);
    }

    @Test
    public void trackInfoErrorsGiveToastOrTitleOnlyDialog() throws Exception {
        open();
        // Nothing listens on port 8089 here, so the fetch fails and the dialog keeps only the
        // title, with the stats views hidden.
        pick(TRACK_INFO, 3); // no server
        phone.settle();
        assertEquals("Hits Radio (live)", text(R.id.title_text));
        assertShown(false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        // Dismisses that dialog before the next pick.
        clickOk();

        try (WebServer web = new WebServer()) {
            // Only the six number fields and no song title.
            web.put("/7.html", "text/html", "<html><body>5,1,10,100,4,128</body></html>".getBytes(StandardCharsets.UTF_8));
            // A stale value proves that the next lookup overwrites the stats.
            activity.trackInfoShoutcast = "stale";
            activity.lastBadHtml = null; // the stream has a server now: ask it again
            pick(TRACK_INFO, 3);
            phone.settle();
        }
        // The title carries no song part and the stats are empty.
        assertEquals("Hits Radio (live)|", activity.trackInfoTitle + "|" + activity.trackInfoShoutcast);

        ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(1).uri = "missing.wav";
        // Row 1 now points at a file that does not exist, so a toast shows instead of a dialog.
        pick(TRACK_INFO, 1);
        phone.settle();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setSoundThroughPermissionDialogs() throws Exception {
        open();
        // Collects the action of each local broadcast the set-sound service sends.
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.torlaro.songs.ikhits.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Without the write-settings op, picking a ringtone first shows an explanation dialog; its
        // OK opens the system settings screen for a result.
        setCanWrite(false);
        pick(RINGTONE, 0);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // The op is allowed before the result comes back, so the activity's recheck passes and it
        // moves on to asking for storage permission.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the system would after the request dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        phone.settle();
        // The asset has been copied into the public Ringtones directory and the setting now holds
        // a value.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.wav").length() > 0);
        assertTrue(Settings.System.getString(phone.app.getContentResolver(), Settings.System.RINGTONE) != null);
        assertEquals("Morning Tone set as ringtone", ShadowToast.getTextOfLatestToast());
        // One broadcast per sound set, so three by the end of this test.
        assertEquals(1, broadcasts.size());

        // permissions now held: the other kinds go straight to the service; a remote file is fetched
        try (WebServer web = new WebServer()) {
            // Three bytes, so a notification file of length 3 shows that the remote file was
            // downloaded in full.
            web.put("/music/evening.wav", "audio/x-wav", new byte[] { 1, 2, 3 });
            pick(NOTIFICATION, 2);
            phone.settle();
        }
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening.wav").length());
        assertTrue(Settings.System.getString(phone.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
        pick(ALARM, 1);
        phone.settle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_b.wav").exists());
        assertTrue(Settings.System.getString(phone.app.getContentResolver(), Settings.System.ALARM_ALERT) != null);
        assertEquals("Low Tone set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void setSoundRefusals() {
        open();
        // Storage permission is held, so each refusal below comes from the item or from the
        // storage state.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream and is refused as a ringtone.
        pick(RINGTONE, 3);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // With external storage reported as removed, even a local asset is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(ALARM, 0);
        assertEquals("Storage is not available to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
