package com.torlaro.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final List<String> TITLES = Arrays.asList("Morning Tone", "Low Tone", "Evening Song", "Hits Radio (live)");
    private final List<ActivityController<Audio573050>> opened = new ArrayList<>();
    private Phone phone;
    private AudioService player;

    @Before
    public void setUp() {
        phone = new Phone();
        player = phone.service(AudioService.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio573050> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<Audio573050> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(phone.app, Audio573050.class);
        ActivityController<Audio573050> controller = Robolectric.buildActivity(Audio573050.class, intent).setup();
        opened.add(controller);
        phone.settle();
        return controller;
    }

    private Audio573050 open() {
        return launch().get();
    }

    private static TextView row(Audio573050 a, int index) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getChildAt(index).findViewById(R.id.row_title);
    }

    // The one row marked as current (bold)
    private static int marked(Audio573050 a) {
        int found = -1;
        for (int i = 0; i < TITLES.size(); i++) {
            Typeface face = row(a, i).getTypeface();
            if ((face != null) && (face.getStyle() == Typeface.BOLD)) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    private static String text(Audio573050 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio573050 a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Audio573050 a, int id) {
        a.findViewById(id).performClick();
        phone.settle();
    }

    private void menu(Audio573050 a, int id) {
        shadowOf(a).clickMenuItem(id);
        phone.settle();
    }

    private void tap(Audio573050 a, int index) {
        ((View) row(a, index).getParent()).performClick();
        phone.settle();
    }

    private void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        phone.settle();
    }

    private void assertPlaying(Audio573050 a, int index) {
        assertTrue(player.isPlaying());
        assertEquals(index, player.getPlaylist().getCurrentIndex());
        assertEquals(TITLES.get(index), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        assertEquals(index, marked(a));
    }

    private static String shared(Audio573050 a) {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithPlaylistAndIdleControls() {
        Audio573050 a = open();
        assertEquals("Songs", a.getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < TITLES.size(); i++) {
            titles.add(row(a, i).getText().toString());
        }
        assertEquals(TITLES, titles);
        assertEquals("No track", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void tappingRowPlaysTrack() {
        Audio573050 a = open();
        tap(a, 1);
        assertPlaying(a, 1);
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(String.format("0:%02d", Phone.TRACK_MILLIS / 1000), text(a, R.id.time_total));
        assertEquals("\u25B6 Low Tone", row(a, 1).getText().toString());
    }

    @Test
    public void playPausePrevNextDriveThePlayer() {
        Audio573050 a = open();
        tap(a, 0);
        click(a, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        click(a, R.id.play);
        assertPlaying(a, 0);
        click(a, R.id.next);
        assertPlaying(a, 1);
        click(a, R.id.prev);
        assertPlaying(a, 0);
    }

    @Test
    public void prevNextMoveSelectionWhileAnotherPlaylistPlays() {
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").setTracks(new String[] { "tone_b.wav" }, new String[] { "B" }, new String[] { "" }, new String[] { "asset" }).build();
        player.setPlaylist(other);
        Audio573050 a = open();
        click(a, R.id.next);
        click(a, R.id.next);
        assertEquals(1, marked(a));
        click(a, R.id.prev);
        assertEquals(0, marked(a));
        assertEquals(other, player.getPlaylist());
        assertFalse(player.isPlaying());
    }

    @Test
    public void seekBarDragSeeks() {
        Audio573050 a = open();
        tap(a, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        phone.settle();
        assertEquals(2100, player.getCurrentPosition(), 100);
        assertEquals(bar.getProgress(), player.getCurrentPosition());
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndKept() {
        Audio573050 a = open();
        Playlist playlist = player.getPlaylist();
        ImageView indicator = a.findViewById(R.id.indicator_shuffle);
        ColorFilter off = indicator.getColorFilter();
        click(a, R.id.indicator_shuffle);
        assertNotEquals(off, indicator.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            click(a, R.id.indicator_repeat);
            assertEquals(mode, player.getRepeatMode());
        }
        menu(a, R.id.shuffle_mode_on);
        menu(a, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        Audio573050 second = open();
        MenuBuilder options = new MenuBuilder(second);
        second.onCreateOptionsMenu(options);
        second.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatModeIsHonouredAtTrackEnd() {
        Audio573050 a = open();
        menu(a, R.id.repeat_mode_single);
        tap(a, 0);
        pass(Phone.TRACK_MILLIS + 500);
        assertPlaying(a, 0);
        menu(a, R.id.repeat_mode_all);
        tap(a, 3);
        pass(Phone.TRACK_MILLIS + 500);
        assertPlaying(a, 0);
        menu(a, R.id.repeat_mode_off);
        tap(a, 3);
        pass(Phone.TRACK_MILLIS + 500);
        assertTrue(player.isStopped());
        assertTrue(shown(a, R.id.play));
    }

    @Test
    public void sharesFromOptionsAndRowContextMenu() {
        Audio573050 a = open();
        tap(a, 0);
        menu(a, R.id.share);
        assertEquals("Listening to Morning Tone", shared(a));

        ContextMenuBuilder rowMenu = new ContextMenuBuilder(a);
        ((View) row(a, 2).getParent()).createContextMenu(rowMenu);
        MenuItem share = null;
        for (int i = 0; i < rowMenu.size(); i++) {
            if (rowMenu.getItem(i).getGroupId() == 4) {
                share = rowMenu.getItem(i);
            }
        }
        assertEquals(2, share.getItemId());
        assertTrue(a.onContextItemSelected(share));
        assertEquals("Listening to Evening Song http://files.example.com:8089/music/evening.wav", shared(a));
    }

    @Test
    public void gotoCurrentTrackStopAndRotation() {
        ActivityController<Audio573050> controller = launch();
        menu(controller.get(), R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(controller.get(), 2);
        controller.recreate();
        phone.settle();
        Audio573050 a = controller.get();
        assertPlaying(a, 2);
        assertEquals(0, a.layoutManager.findFirstCompletelyVisibleItemPosition());
        menu(a, R.id.goto_current_track);
        assertEquals(2, a.layoutManager.findFirstCompletelyVisibleItemPosition());
        menu(a, R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void playlistAdvancesByRepeatAndShuffleModes() {
        Playlist p = new Playlist.PlaylistBuilder(phone.app).setTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" }).build();
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(p.shuffleOrder)));
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }
}
