/*
 * Runs a screen's user-facing jobs on a real activity built by Robolectric. open builds and
 * resumes the screen, and the Host is run after every tap, menu click or context action so that
 * services and broadcasts finish before the asserts. Rows are read by laying out the RecyclerView,
 * and context actions are fired by building the context menu the activity fills for a row.
 * Dialogs, toasts and started intents are read through Robolectric's shadows. open resets the
 * controller and activity, so a test that calls close and then open gets a fresh screen that must
 * restore what the old one kept.
 */
package lanlabex.genesis.app;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a screen, run as a user runs them; each screen's test class names its screen.
 */
public abstract class ScreenJobs
{
    private final String screen;
    private final Host host = new Host();
    /**
     * Set by open, and again by recreate in the rotation test. It is null until the first open,
     * which close checks, so close does nothing for a test that never opened the screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    protected ScreenJobs(String screen)
    {
        this.screen = screen;
    }

    private void open() throws Exception
    {
        Class<? extends Activity> cls = Class.forName("lanlabex.genesis.app." + screen).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the screen is fully shown
        // before the Host runs.
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        host.run();
    }

    /** Leaves the screen, so that its receivers do not hear the next test's broadcasts. */
    @After
    public void close()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
    }

    private String[] shownTitles()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out into a 1000 by 5000 pixel area makes the RecyclerView bind its
        // rows. Only rows that fit in that area become children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++)
        {
            // Each row must carry its title in android.R.id.text1.
            titles[i] = ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
        }
        return titles;
    }

    private int array(String suffix)
    {
        // Resource arrays are named after the screen, such as its _track_titles and _track_files
        // arrays. getIdentifier returns 0 when one is missing.
        return activity.getResources().getIdentifier(screen + "_track_" + suffix, "array", activity.getPackageName());
    }

    @Test
    public void opensWithItsPlaylistAndRefreshes() throws Exception
    {
        open();
        // On opening, the screen must show the titles array in order and must already have saved
        // its playlist file.
        assertArrayEquals(activity.getResources().getStringArray(array("titles")), shownTitles());
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), screen + "_playlist.json");
        assertTrue(saved.exists());

        // Deleting the file and then choosing refresh checks that refresh rebuilds and saves the
        // playlist again without finishing the screen.
        assertTrue(saved.delete());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertTrue(saved.exists());
        assertArrayEquals(activity.getResources().getStringArray(array("titles")), shownTitles());
        assertFalse(activity.isFinishing());
    }

    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    private void wait(int millis)
    {
        // Advances the main looper clock by the given time so that delayed tasks due within it
        // run, then runs the Host for anything they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(int position)
    {
        // Laying the list out first makes sure the row views exist before one is clicked.
        shownTitles();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.run();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception
    {
        open();
        tapRow(0);
        String title = activity.getResources().getStringArray(array("titles"))[0];
        assertTrue(player().isPlaying());
        assertEquals(title, text(R.id.track_title));
        // The total time must show the Host's fixed track length, formatted by TimeFormatter.
        assertEquals(TimeFormatter.format(Host.TRACK_MILLIS), text(R.id.time_total));
        assertFalse(shown(R.id.play));
        wait(3500);
        // After 3.5 s the clock must read whole seconds, 0:03, and the seek bar must be at 3000 ms
        // give or take 1000.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 1000);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time must be hidden 600 ms later, and it must be shown again
        // once playback resumes.
        wait(600);
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        // Stop must reset the shown time to 0:00 and bring the play button back.
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    private int current()
    {
        return player().getPlaylist().getCurrentIndex();
    }

    @Test
    public void movesThroughTheListAndSeeks() throws Exception
    {
        open();
        Playlist own = player().getPlaylist();
        // With another playlist in the player, next and prev on this screen move only the screen's
        // own list and do not start playback. Two nexts from the start reach index 1, and one prev
        // returns to 0.
        Playlist other = new Playlist.PlaylistExpander("another screen", "").build();
        player().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, own.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, own.getCurrentIndex());
        assertFalse(player().isPlaying());

        // Tapping a row hands the screen's playlist to the player. From then on, next and prev
        // move the index that is playing.
        tapRow(0);
        click(R.id.next);
        assertEquals(1, current());
        assertTrue(player().isPlaying());
        click(R.id.prev);
        assertEquals(0, current());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, seeking to 60000 ms.
        // The time must then read 1:00 and the position must be within 100 ms of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, player().getCurrentPosition(), 100);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSavedAndFollowed() throws Exception
    {
        open();
        // The shuffle indicator turns shuffle on with a toast, and the menu item turns it back to
        // sequential.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Closing and reopening checks that repeat-one is kept, since the indicator drawable is
        // read from the new activity.
        close();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        tapRow(1);
        // With repeat-one, running past the Host's track length restarts row 1: the index stays at
        // 1 and the position is under a second.
        wait(Host.TRACK_MILLIS + 500);
        assertEquals(1, current());
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 1000);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // With repeat-all, finishing the last row wraps to row 0 and playback continues.
        tapRow(player().getPlaylist().size() - 1);
        wait(Host.TRACK_MILLIS + 500);
        assertEquals(0, current());
        assertTrue(player().isPlaying());

        // One more tap on the indicator after ALL_TRACKS turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    private Intent shared()
    {
        // Takes the next activity the screen started, which must be a share intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    private void contextAction(int group, int position)
    {
        choose(group, position);
        host.run();
    }

    private void choose(int group, int position)
    {
        // The activity fills the menu for the row, as a long press would. An item with the wanted
        // group and the row as its id is then appended. The loop picks the first item in that
        // group: the activity's own item if it added one, otherwise the appended one. This lets a
        // missing row such as 99 still reach onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.OnItemContextMenuListener) activity).onItemContextMenu(menu, position);
        android.view.MenuItem item = menu.add(group, position, 0, "");
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                item = menu.getItem(i);
                break;
            }
        }
        activity.onContextItemSelected(item);
    }

    @Test
    public void sharesWhatPlays() throws Exception
    {
        open();
        String[] titles = activity.getResources().getStringArray(array("titles"));
        tapRow(0);
        // Sharing the playing track sends only the listening-to text. Sharing row 2 through
        // context group 4 adds that row's files entry after a space.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles[0]), shared().getStringExtra(Intent.EXTRA_TEXT));

        String remote = activity.getResources().getStringArray(array("files"))[2];
        contextAction(4, 2);
        assertEquals(activity.getString(R.string.listening_to, titles[2]) + " " + remote,
                shared().getStringExtra(Intent.EXTRA_TEXT));

        // Row 99 does not exist, so the screen must answer with its could-not-get-item toast.
        contextAction(4, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /** The track info dialog, once the look-up has opened it. */
    private Dialog awaitInfo() throws InterruptedException
    {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, because the look-up finishes
        // off the test thread. A showing dialog counts only once it has the title view, so a
        // showing dialog without that view is passed over.
        for (int i = 0; i < 200; i++)
        {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
            {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No track info dialog");
    }

    private void close(Dialog info)
    {
        ((android.support.v7.app.AlertDialog) info).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so tests can assert that a field is left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String string(String suffix, int index)
    {
        return activity.getResources().getStringArray(array(suffix))[index];
    }

    @Test
    public void showsTheStreamStatusAndTheFilesTags() throws Exception
    {
        open();
        // Multi-line texts are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        try (AutoCloseable server = Host.startStreamServer())
        {
            // With the stream server up, row 3's title gains a second part after a blank line. Its
            // status text lists the online state, listeners, peak, maximum and bitrate, one per
            // line.
            contextAction(6, 3);
            Dialog info = awaitInfo();
            assertEquals(string("titles", 3) + nl + nl + "Genesis Live Theme, part one", text(info, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + nl
                    + activity.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + activity.getString(R.string.metadata_peak_listeners, 30) + nl
                    + activity.getString(R.string.metadata_max_listeners, 100) + nl
                    + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
            close(info);
            // Row 2 is a remote file whose tags come from the server.
            contextAction(6, 2);
            info = awaitInfo();
            assertEquals("Remote Tone", text(info, R.id.title_text));
            assertEquals("Stream Server", text(info, R.id.artist_text));
            assertEquals("2025", text(info, R.id.year_text));
            close(info);
        }
        // With the server closed, rows 0 and 1 are read from their own files. Row 0 shows no
        // stream status, and row 1 has no album but shows its descriptions entry.
        contextAction(6, 0);
        Dialog info = awaitInfo();
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Genesis Ensemble", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        close(info);

        contextAction(6, 1);
        info = awaitInfo();
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals(string("descriptions", 1), text(info, R.id.description_text));
    }

    @Test
    public void aFailedLookUpShowsTheItemsOwnText() throws Exception
    {
        open();
        // Without the server, the look-up for row 3 fails and the dialog falls back to the row's
        // own title and description.
        contextAction(6, 3);
        Dialog info = awaitInfo();
        assertEquals(string("titles", 3), text(info, R.id.title_text));
        assertEquals(string("descriptions", 3), text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        close(info);
        try (AutoCloseable server = Host.startStreamServer())
        {
            // With the server up again, the same row still shows its own title, and awaitInfo
            // returns that same showing dialog so it can be closed.
            contextAction(6, 3);
            assertEquals(string("titles", 3), text(awaitInfo(), R.id.title_text));
            close(awaitInfo());
        }

        // A url that names no file must give either the unable-to-get-info toast or a dialog with
        // only the row's title and no artist. The test accepts both outcomes.
        player().getPlaylist().getItem(0).url = "missing.ogg";
        contextAction(6, 0);
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest.isShowing() || !activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()))
        {
            info = awaitInfo();
            assertEquals(string("titles", 0), text(info, R.id.title_text));
            assertEquals(null, text(info, R.id.artist_text));
        }
    }

    @Test
    public void cancellingStopsTheLookUpAndRotationKeepsTheDialog() throws Exception
    {
        open();
        Dialog progress;
        // The server socket accepts the look-up's connection but never answers, which keeps the
        // look-up running. accept returns only once the look-up has connected, so the progress
        // dialog is up by then.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(8765, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            choose(6, 3);
            java.net.Socket request = silent.accept();
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            host.run();
            request.close();
        }
        // After the wait no newer dialog may appear, and the progress dialog must stay closed: the
        // cancelled look-up must not open the info dialog later.
        Thread.sleep(300);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());

        contextAction(6, 0);
        awaitInfo();
        // Recreating the activity, as a rotation does, must bring the info dialog back with the
        // same content.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Morning Tone", text(awaitInfo(), R.id.title_text));

        // Rotated while an asset's look-up runs and the playlist is not loaded again yet.
        close(awaitInfo());
        // choose skips the Host run, so the look-up for row 0 has not finished when the activity
        // is recreated. Either the toast or a showing info dialog is accepted.
        choose(6, 0);
        controller.recreate();
        activity = controller.get();
        host.run();
        assertTrue(activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())
                || awaitInfo().isShowing());
    }

    /**
     * Indexed by context group minus one: group 1 is the ringtone, 2 the notification sound, 3 the
     * alarm.
     */
    private static final String[] SOUND_SETTINGS = {
            Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };

    private String defaultSound(int group)
    {
        return Settings.System.getString(activity.getContentResolver(), SOUND_SETTINGS[group - 1]);
    }

    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Sets the write-settings app op for this app's own uid and package, to allowed or to
        // errored.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarm() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        open();
        for (int group = 1; group <= 3; group++)
        {
            // Each group inserts one row into MediaStoreStandIn, so group g's row sits at index
            // g-1. Its inserted uri ends in /g, and that uri must become the default sound; for
            // example, group 2's notification sound ends in /2.
            contextAction(group, 0);
            ContentValues values = MediaStoreStandIn.rows.get(group - 1);
            // The row's DATA column names the copied file, which must not be empty. IS_RINGTONE is
            // true only for group 1 and IS_ALARM only for group 3.
            File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(copy.length() > 0);
            assertEquals(group == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(group == 3, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertTrue(defaultSound(group).endsWith("/" + group));
            assertEquals(activity.getString(R.string.ringtone_set, string("titles", 0)), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        open();
        // Row 3 is a live stream, which must be refused as a notification sound.
        contextAction(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With external storage removed, setting an alarm sound must be refused too. Neither
        // refusal may write a setting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextAction(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(2));
        assertNull(defaultSound(3));
    }

    @Test
    public void aCancelledOrDeniedGrantSetsNothing() throws Exception
    {
        allowWriteSettings(false);
        open();
        contextAction(2, 0);
        // Without the write-settings grant, the screen first asks in a dialog; cancelling it must
        // start no activity.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.cancel();
        host.run();
        assertNull(shadowOf(activity).getNextStartedActivity());
        allowWriteSettings(true);
        // onActivityResult is protected, so it is called by reflection with request code 50 and
        // RESULT_OK. After a cancelled dialog this late result must still set nothing.
        java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, 50, Activity.RESULT_OK, null);
        host.run();
        assertNull(defaultSound(2));

        allowWriteSettings(false);
        contextAction(2, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Accepting the dialog must open the system write-settings screen. Its OK result and then
        // storage permission results with request code 2, denied first and granted after, must all
        // leave the notification sound unset.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        host.run();
        activity.onRequestPermissionsResult(2, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(defaultSound(2));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        host.run();
        assertNull(defaultSound(2));
    }

    private void await(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, running the Host between
        // checks, then asserts the condition one last time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsPlaysFromTheCacheAndDeletes() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file;
        try (AutoCloseable server = Host.startStreamServer())
        {
            open();
            String url = string("files", 2);
            // Context group 11 on row 2 downloads the remote file into the cache and plays it from
            // there. The copy must be the size of stubs/audio/remote.ogg, and audio_cache.dat must
            // exist.
            contextAction(11, 2);
            assertTrue(cache.isCached(url));
            file = new File(cache.getCachePath(url));
            assertEquals(new File("stubs/audio/remote.ogg").length(), file.length());
            assertTrue(new File(activity.getFilesDir(), "audio_cache.dat").exists());
            assertEquals(2, current());
            assertTrue(player().isPlaying());
            assertFalse(player().isStreaming());
        }
        String url = string("files", 2);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // With the server closed, tapping row 2 after a stop must still play from the cached copy
        // without streaming.
        tapRow(2);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        // Group 19 deletes the cached copy. The file and the cache entry are polled for, since
        // they may go only after contextAction returns.
        contextAction(19, 2);
        await(() -> !file.exists() && !cache.isCached(url));

        cache.setDownloaded(url, true);
        // Marking the url downloaded and putting a non-empty directory at the cache path makes the
        // delete fail. The screen must then show the unable-to-delete toast with that path.
        assertTrue(file.mkdirs() && new File(file, "in the way").mkdir());
        contextAction(19, 2);
        await(() -> activity.getString(R.string.unable_to_delete_file, file.getPath()).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCacheSyncFollowsTheFiles() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        try (AutoCloseable server = Host.startStreamServer())
        {
            open();
            // Group 12 caches row 2 while the server is up.
            contextAction(12, 2);
        }
        String url = string("files", 2);
        File file = new File(cache.getCachePath(url));
        assertTrue(cache.isCached(url) && file.exists());
        // Deleting the cached file while the screen is closed and then reopening must make the
        // cache drop the url.
        close();
        assertTrue(file.delete());
        open();
        await(() -> !cache.isCached(url));
    }

    @Test
    public void upGoesToTheParentScreen() throws Exception
    {
        open();
        android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
        // The action bar must show up navigation. Home must start the parent that NavigationHelper
        // finds, which is a different class, and must finish this screen.
        assertTrue((bar.getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        String parent = AndromoActivity.NavigationHelper.findParent((AndromoActivity) activity);
        assertEquals(parent, up.getComponent().getClassName());
        assertFalse(parent.equals(activity.getClass().getName()));
        assertTrue(activity.isFinishing());
    }
}
