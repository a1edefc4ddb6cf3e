/*
 * Runs a playlist player screen: it gets a playlist built straight from resources or through a
 * playlist manager service, shows it in a RecyclerView, plays it through a bound AudioService, and
 * tracks downloads through a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers, and onStop unbinds them, unregisters the receivers and saves a
 * manager-backed playlist. audioService stays null until its connection callback runs, so nearly
 * every path checks it. Playlists arrive through PlaylistManagerReceiver, which adopts the
 * manager's last playlist and reconciles it with the service's own. AudioServiceReceiver and a
 * once-per-second poller keep the seek bar, times, title and buttons current, while shuffle and
 * repeat modes live in shared preferences and are read back from there. Long-press actions set
 * sounds behind a chain of settings and storage permission requests, share tracks, fetch track
 * info into managed dialogs and manage cached downloads.
 */
package lanlabex.genesis.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, item-click and context-menu listener, so onCreate hands itself to the
 * control buttons and refreshPlaylistView passes itself twice to PlaylistAdapter; every control
 * path from the views lands in a method of this class.
 */
public class Audio332440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 marks the app name resource as unresolved; onCreate looks it up once through AppInfo, and
     * both share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameResId = -1;
    /**
     * The playlist shown in the list. It is built from resources in onCreate or replaced by the
     * manager's LOADED and EXPANDED broadcasts, and onServiceConnected swaps in the service's own
     * instance when the two are the same, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null until the first bind
     * completes; almost every path checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions send
     * intents to AudioCacheService instead, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Every receiver below registers and unregisters through this manager, so each one hears only
     * broadcasts sent inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * At most one sync task is referenced: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and drops it.
     */
    private Audio332440.CacheSyncTask syncTask;
    private Audio332440.AudioCacheServiceReceiver cacheReceiver;
    private CacheHolder cacheHolder;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarTheme replaces both in onCreate and
     * again when the toolbar swatch arrives, and the two indicators read them on each update.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrackAt reads it to decide
     * whether it must bind before the UI can refresh.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been asked for but has not yet connected, so onStart does not bind a
     * second time while the first is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    /**
     * Set in the cache connection callback and cleared in onStop or on disconnect; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * The pending ringtone request: action code 1, 2 or 3 and the track index, with -1 meaning
     * none. The pair carries the request across the explanation dialog, the system settings screen
     * and the permission prompt, and each path clears it when it ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * These flags gate both the context menu entries and the handling of a chosen entry, so
     * turning one off hides the action and ignores a stale selection of it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the blinking time label; each tick of blinkHelper flips it.
     */
    private boolean progressVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * whichever of refreshPlaylistView and onServiceConnected first runs with both a playlist and
     * a service.
     */
    private int autoPlayIndex = -1;
    /**
     * Asks for playback from the first track. It has the same consumers as autoPlayIndex, which
     * wins when both are set, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action found by onCreateOptionsMenu; null when the menu lacks it or has not been
     * built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh action existed; onCreateOptionsMenu
     * replays it, and it survives recreation under the StartProgressWhenActionReady key.
     */
    private boolean refreshInProgress;
    /**
     * Whether the playlist comes through the playlist manager rather than straight from resources;
     * it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh action; set for playlists that go through the
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. It is saved across recreation, and a true value
     * can make onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. onSaveInstanceState saves it, onPrepareDialog
     * reapplies it, and each fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. The fetch callbacks and fillTrackInfo fill them,
     * onPrepareDialog hides any section whose text is empty, and all of them are saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as
     * GettingTrackInfo so a recreated screen can start the fetch again, and cleared when a fetch
     * ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the screen can stop
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream for which no stream info came back; isNewTrackHtml compares
     * against it so the same stream is not fetched again. Being volatile, a write from one thread
     * is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    // Toggles the current time label on and off while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Without a time view the tick does nothing, and the phase does not change.
            if(Audio332440.this.currentTimeView != null) {
                if(Audio332440.this.progressVisible) {
                    Audio332440.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio332440.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after every tick, so the time label alternates between VISIBLE
                // and INVISIBLE. INVISIBLE keeps the layout from jumping.
                Audio332440.this.progressVisible = !Audio332440.this.progressVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays and copies its position into the seek bar
     * and the time label; a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio332440.this.audioService != null) {
                if(Audio332440.this.seekBar != null) {
                    int position = Audio332440.this.audioService.getCurrentPosition();
                    if(position != -1) {
                        Audio332440.this.seekBar.setProgress(position);
                        Audio332440.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio332440.this.seekBar.setProgress(position);
                        Audio332440.this.setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing ends the loop once playback pauses or stops;
                    // updatePlaybackUi posts it again when playback resumes.
                    if(Audio332440.this.audioService.isPlaying()) {
                        Audio332440.this.seekBar.postDelayed(Audio332440.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Psalm 1", artist "A" and year "1611" give "Psalm 1 (A, 1611)", with the URL
     * appended for shareable items. Without a title, the URL alone is used. A label is wrapped in
     * listening_to; an empty one gives an empty result, and callers share the app name.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                trackLabel = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                if(artistValid || albumValid || yearValid) {
                    // With an album and a year but no artist, title T gives T (B, 1611); with only
                    // a year it gives T (1611). Parentheses appear only when at least one of the
                    // three fields is non-empty.
                    trackLabel = trackLabel + " (";
                    if(artistValid) {
                        trackLabel = trackLabel + artist;
                        if(albumValid) {
                            trackLabel = trackLabel + ", " + album;
                        }

                        if(yearValid) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else if(albumValid) {
                        trackLabel = trackLabel + album;
                        if(yearValid) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else if(yearValid) {
                        trackLabel = trackLabel + year;
                    }

                    trackLabel = trackLabel + ")";
                }

                // Remote items get a space and their URL after the title part; a local item's
                // label ends at its title or closing parenthesis.
                if(item.isRemote()) {
                    if(trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }

                    trackLabel = trackLabel + item.url;
                }
            } else {
                // Without a title only the URL is used, whether or not the item is remote, and an
                // empty URL leaves the label empty.
                String url = item.url;
                if(url != null && url.length() > 0) {
                    trackLabel = item.url;
                }
            }
        }

        return trackLabel.length() > 0 ? this.getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Returns audio_event: Audio lowercased to audio, then _event appended.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name used in toasts about setting a sound. Only the three RingtoneManager
     * types are accepted; any other value throws IllegalArgumentException, so callers must pass
     * one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this returns
     * true; from 23 on, the system reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise phone type 0,
     * PHONE_TYPE_NONE, means the device cannot take calls, and the ringtone entry is then hidden
     * and refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * One listener serves both buttons and tells them apart by the button code. The cancel
     * listener covers back presses and outside touches, so every way out of the dialog reaches one
     * of the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First stage of the sound chain on API 23 and later. The pending pair is stored before the
     * dialog so onActivityResult can continue with the storage permission after the settings
     * screen returns.
     */
    private void requestWriteSettingsPermission(int contextRequest, int index) {
        this.pendingPermissionRequest = contextRequest;
        this.pendingPermissionTrack = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                // -1 is BUTTON_POSITIVE and opens the system screen with request code 50; -2 is
                // BUTTON_NEGATIVE and, like any other code, drops the pending request.
                switch(button) {
                    case -2:
                        Audio332440.this.pendingPermissionRequest = -1;
                        Audio332440.this.pendingPermissionTrack = -1;
                        break;
                    case -1:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own toggle.
                        permissionIntent.setData(Uri.parse("package:lanlabex.genesis.app"));
                        Audio332440.this.startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        Audio332440.this.pendingPermissionRequest = -1;
                        Audio332440.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Dismissing without a button also drops the pending pair, so a later
                // onActivityResult has nothing to resume.
                Audio332440.this.pendingPermissionRequest = -1;
                Audio332440.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Second stage of the sound chain, for the storage permission. If it is granted, the request
     * runs now. If a rationale is wanted, a dialog explains before asking. Otherwise the system is
     * asked at once, with the action code as the request code so onRequestPermissionsResult can
     * tell the three sound types apart.
     */
    private void requestPermissionForTrack(int contextRequest, final int index) {
        this.pendingPermissionRequest = contextRequest;
        this.pendingPermissionTrack = index;
        // When access is already granted, the request runs at once and the pending pair is cleared,
        // since no callback will follow.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 pick the ringtone, notification and alarm type; any other code runs
            // nothing but still clears the pair below.
            switch(contextRequest) {
                case 1:
                    this.setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch(button) {
                        case -2:
                            Audio332440.this.pendingPermissionRequest = -1;
                            Audio332440.this.pendingPermissionTrack = -1;
                            break;
                        case -1:
                            // The request code is the stored field, which holds the code set at
                            // the top of this method.
                            ActivityCompat.requestPermissions(Audio332440.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio332440.this.pendingPermissionRequest);
                            break;
                        default:
                            Audio332440.this.pendingPermissionRequest = -1;
                            Audio332440.this.pendingPermissionTrack = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio332440.this.pendingPermissionRequest = -1;
                    Audio332440.this.pendingPermissionTrack = -1;
                }
            });
        } else {
            // No dialog here: the answer comes back through onRequestPermissionsResult, which runs
            // the request and clears the pair.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextRequest);
        }

    }

    /**
     * Null or empty text is ignored, so callers can pass a broadcast extra straight through.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Starts the time label blinking; callers do this when this screen's playlist is paused in the
     * service.
     */
    private void startBlinkingTime() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stopping can leave the label on its INVISIBLE phase, so it is forced back to VISIBLE here.
     */
    private void stopBlinkingTime() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True for a non-null URL that differs from lastBadHtml. With lastBadHtml set to u1, the URL
     * u1 gives false and u2 gives true; null gives false.
     */
    private boolean isNewTrackHtml(String html) {
        boolean newHtml = false;
        if(html != null && !html.equals(this.lastBadHtml)) {
            newHtml = true;
        }

        return newHtml;
    }

    /**
     * Shows which repeat mode is active. ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
     * plain repeat icon, both tinted with the primary color, while OFF shows the plain icon in the
     * secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch(mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryIconColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when the argument is true
     * and the service holds this screen's playlist; otherwise play shows. GONE lets the visible
     * button take the shared space.
     */
    private void updatePlayPauseButtons(boolean alwaysVisible) {
        boolean state = alwaysVisible && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(state) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(state) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Looks the view up lazily; a missing view makes this a no-op, so callers need not check.
     */
    private void setCurrentTimeText(String textValue) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(textValue);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. The first failure shows a long toast. Otherwise
     * SetRingtoneService gets the item, the folder and the type, and reports back through the
     * broadcasts that SetRingtoneReceiver shows.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED, meaning the storage is present with
        // read and write access.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }

                if(selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if(selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("lanlabex.genesis.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Plays one track. It moves the playlist cursor, hands the playlist to the service and sends a
     * PLAY intent with the index. The item is looked up through the adapter, and nothing is sent
     * when the item or the service is null; the cursor move happens first in either case.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitleText look it up again.
            this.trackTitleView = null;
            // When unbound, it binds with flag 1, BIND_AUTO_CREATE, and the connection callback
            // refreshes the UI; when already bound, it refreshes the UI now.
            if(!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    /**
     * statusText is updated first, so the text is kept for recreation even if no view is found.
     */
    private void setTrackTitleText(String textValue) {
        this.statusText = textValue;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(textValue);
        }

    }

    private void setTotalTimeText(String textValue) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(textValue);
        }

    }

    /**
     * Starts a full expansion of the playlist. A fresh playlist built from the asset path and the
     * saved modes goes into the manager's static slot before startService, and the EXPAND intent
     * itself carries only resource ids, a file name and a save flag. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("lanlabex.genesis.app.Audio332440.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio332440_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio332440/playlist_810798_725917_332440";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio332440_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332440_track_files);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332440_track_titles);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332440_track_descriptions);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332440_track_types);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332440_playlist.json");
        // The file name matches the one loadPlaylistAsync and savePlaylist use.
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Brings the cache states in line with the files and the player once the playlist and the
     * cache service are both here; a sync still running is replaced.
     */
    private void startCacheSync() {
        if(this.playlist != null && this.audioCacheService != null) {
            if(this.syncTask != null) {
                this.syncTask.cancel(true);
            }
            this.syncTask = new Audio332440.CacheSyncTask();
            this.syncTask.activity = this;
            this.syncTask.execute();
        }
    }

    /**
     * Shows the current playlist. It creates the adapter on first use or swaps its playlist,
     * starts a cache sync, scrolls back to the row saved by savePlaybackPosition and runs any
     * pending auto-play. Without a recycler view it does nothing.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // The activity is passed as context, as item-click listener and as context-menu
                // listener.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio332440);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            this.startCacheSync();

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                int listPosition = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listPosition);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean sameTracks;
                if(this.autoPlayIndex >= 0) {
                    sameTracks = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // is paused on a different playlist. Example: autoPlayIndex 3 with the service
                    // paused on this same playlist plays nothing, and the request is still
                    // cleared.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                        this.playTrackAt(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    // Same rule as above, starting from the first track.
                    sameTracks = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                        this.playTrackAt(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver start a full expansion.
     */
    private void loadPlaylistAsync(long maxAgeMills) {
        Intent loadIntent = new Intent("lanlabex.genesis.app.Audio332440.PlaylistManager.action.LOAD", null, this, Audio332440_PlaylistManager.class);
        loadIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332440_playlist.json");
        loadIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
        this.startService(loadIntent);
    }

    /**
     * Fills the dialog texts from live stream info. ShoutcastInfo.empty() is compared by identity,
     * so only that instance counts as no info. Example: item title Radio with song Song gives
     * Radio, two line separators, then Song, and the status, listener, peak, maximum and bitrate
     * lines fill the stream section.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if(info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            // No info: this URL is not fetched again.
            this.lastBadHtml = item.url;
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Stream items get no tag data here, so artist, album and year are blanked and their
        // sections hide.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the service, to the local playlist and to the indicator, then
     * persists it. Later toggles read the stored value back, so the toggle cycle depends on this
     * write.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode call sees the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the indicator button passes a message.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. Both modes are read back
     * from here, so these values drive the indicators, the toggles and newly built playlists.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("lanlabex.genesis.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, or OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored text names no constant. The fallbacks below apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL resets
     * the icon and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = this.primaryIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, reorders them
     * when shuffle turns on, and persists the choice. Turning shuffle off only records the mode
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service playlist is shuffled only if its order differs from the local one, which
        // keeps the two in step; when the service holds this same object, it was already shuffled
        // just above.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if(this.playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }

                if(shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Reads the stored shuffle mode, or SEQUENTIAL when none is stored; the valueOf and fallback
     * rules are the same as in getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track in this
     * activity's preferences, and refreshPlaylistView scrolls back to that row. A value of -1,
     * meaning no row is fully visible, is stored as 0.
     */
    private void savePlaybackPosition() {
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service playlist matches the current local one, the index is left as it
                // is. If it also differs from the new one, the method returns and the service
                // keeps its own playlist.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the item actually
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an object and then by URL. Example: playing URL U at service index 5
                    // while the new list holds U at 2 sets the new cursor to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's cursor
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the list show the same state as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop clears it. When the service does not hold this
     * playlist, everything resets to idle with the no_track title.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only if there is no cached view or the current text
                    // is null or no_track, so an error or status text set by a broadcast survives.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00 with progress 0, and a duration of -1 shows a
                    // total of 0:00.
                    int position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    position = this.audioService.getDuration();
                    if(position != -1) {
                        this.setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The once-per-second poller is started only while the service plays.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek the service, and only when it holds this playlist;
                        // the label follows the thumb either way.
                        if(fromTouch) {
                            if(Audio332440.this.audioService != null) {
                                if(Audio332440.this.isPlayingThisPlaylist()) {
                                    Audio332440.this.audioService.seekTo(progress);
                                }

                                Audio332440.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinkingTime();
                // The list is redrawn so its rows reflect the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever its state; paused
     * and stopped count too.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            getEventAction();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track. The ringtone entry also needs telephony, while
     * notification, alarm and share need only their flags. An invalid index or a missing playlist
     * adds no entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem selectedItem = this.playlist.getItem(index);
            if(selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 opens track info and is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio332440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * pending pair survives, even one restored after recreation, the chain continues to the
     * storage permission; otherwise the pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestPermissionForTrack(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play resumes the local cursor through the service and pause and
     * stop forward to it, while prev and next drive the service when it holds this playlist but
     * otherwise only move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    playIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // When another playlist is playing, prev and next only move this list's cursor and
                // redraw the list; nothing plays.
                if(this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                if(id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode rather than the playlist field, so the
                    // button and the menu follow what was last saved.
                    Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        message = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                } else if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch(repeatMode) {
                        case OFF:
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                }
            }
        }

    }

    /**
     * Runs the long-press actions: sounds, share, track info, downloads, playback and position
     * resets, each chosen by the group id; every listed group returns true and any other goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id carries the action;
        // onItemContextMenu adds items this way. An id of -1 has no track, so it goes to the
        // superclass.
        int selectedIndex = menuItem.getItemId();
        if(selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            // Set only by the play actions; when set, the analytics getters are called after the
            // switch.
            boolean logEvent = false;
            switch(menuItem.getGroupId()) {
                // Groups 1 to 3 share one chain: with settings writable it goes straight to the
                // storage permission, otherwise it starts at the settings dialog. The group number
                // travels on as the pending action code.
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestPermissionForTrack(1, selectedIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestPermissionForTrack(2, selectedIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestPermissionForTrack(3, selectedIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;
                // Shares a text label for the track, or the app name when the label is empty.
                case 4:
                    if(this.shareAllowed) {
                        Intent shareIntent = null;
                        AudioItem selectedItem = null;
                        if(this.playlist != null) {
                            selectedItem = this.playlist.getItem(selectedIndex);
                            if(selectedItem != null) {
                                String trackTitle = this.buildTrackLabel(selectedItem);
                                String shareText = trackTitle;
                                if(trackTitle.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
                // fetch for it.
                case 6:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(selectedIndex);
                        if(selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingTrackInfoItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download, then play. A PLAY PendingIntent carrying the track, the playlist id,
                // the manager prefix, the title and a PendingIntent that reloads the JSON playlist
                // is handed to the cache service with the download request, with autoplay on.
                case 11:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(selectedIndex);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Android returns an existing PendingIntent for
                            // intents that compare equal under the same code, and extras are not
                            // part of that comparison, so a reused code could hand out one with
                            // old extras.
                            int requestCode = RequestCodes.next();
                            Playlist playlistCopy = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("lanlabex.genesis.app.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", selectedIndex);
                            playIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                            if(playlistCopy != null) {
                                playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_MANAGER_PREFIX", Audio332440_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("lanlabex.genesis.app.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio332440_PlaylistManager.createLoadIntent(this, "Audio332440_playlist.json");
                            playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set to true.
                            if(playPendingIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false when the request goes by intent; live streams
                // and items that are not downloadable are skipped.
                case 12:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(selectedIndex);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(selectedItem.url);
                            } else {
                                Intent downloadIntent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(selectedIndex);
                        if(selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                // Both codes play the chosen track.
                case 14:
                case 15:
                    this.playTrackAt(selectedIndex);
                    logEvent = true;
                    break;
                // Pause and stop act only when this is the service's playlist and the index is its
                // current track; other tracks are left alone.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean clicked = false;
                        boolean isPlayingThisTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if(isPlayingThisTrack) {
                            isPlayingThisTrack = this.playlist.isCurrentIndex(selectedIndex);
                            if(isPlayingThisTrack) {
                                clicked = true;
                            }
                        }

                        if(clicked) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean clicked = false;
                        boolean isPlayingThisTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if(isPlayingThisTrack) {
                            isPlayingThisTrack = this.playlist.isCurrentIndex(selectedIndex);
                            if(isPlayingThisTrack) {
                                clicked = true;
                            }
                        }

                        if(clicked) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Resets a track's position. The current track is sought to 0 and its cache
                // progress zeroed, while any other track only has its cache progress zeroed, which
                // needs the cache service. The list is redrawn when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean clicked = false;
                        boolean positionReset = false;
                        boolean isPlayingThisTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if(isPlayingThisTrack) {
                            isPlayingThisTrack = this.playlist.isCurrentIndex(selectedIndex);
                            if(isPlayingThisTrack) {
                                clicked = true;
                            }
                        }

                        if(clicked) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(selectedIndex), 0);
                            }

                            positionReset = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(selectedIndex), 0);
                            positionReset = true;
                        }

                        if(positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached download, by direct call or by DELETE intent when the cache
                // service is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(selectedIndex);
                        if(selectedItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteDownload(selectedItem.url);
                            } else {
                                Intent deleteIntent = new Intent("lanlabex.genesis.app.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", selectedItem.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            if(logEvent) {
                getEventAction();
                this.getActivityTitleForAnalytics();
            }

            return true;
        }
    }

    /**
     * Sets up the screen. It inflates the control bar, wires the buttons, restores dialog,
     * permission and refresh state, reads the auto-play extra, then obtains the playlist. A
     * playlist from resources is shown at once; one from the playlist manager arrives later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio332440_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View stubbedView = stub.inflate();
            if(stubbedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide the recycler view, since it is dereferenced right away.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Becomes 1 when a track info fetch was in progress, which forces the playlist load below
        // to use a maximum age of 0.
        byte loadDelay = 0;
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        if(savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            this.pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                loadDelay = 1;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            this.autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is still loading or expanding, the playlist stays null here and
        // arrives through PlaylistManagerReceiver.
        if(!Audio332440_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio332440_track_types, R.array.Audio332440_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 hours, in the normal case, and 0 when
                // the track info dialog was showing or a fetch was pending.
                this.loadPlaylistAsync(!this.showingTrackInfo && loadDelay == 0?86400000L:0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio332440/playlist_810798_725917_332440";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio332440_track_files, R.array.Audio332440_track_titles, R.array.Audio332440_track_descriptions, R.array.Audio332440_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                // Resource playlists are built synchronously with the saved shuffle and repeat
                // modes and shown at once.
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start these values are computed here; after recreation the saved values
            // are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio332440_track_types, R.array.Audio332440_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio332440_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: the Activity calls this once per id until removeDialog, and calls
     * onPrepareDialog on each showDialog. Id 2 is the track info dialog and id 3 the progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio332440.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio332440.this.showingTrackInfo = false;
                    }
                };
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // builds that dialog afresh.
                        if(Audio332440.this.metadataTask != null) {
                            Audio332440.this.metadataTask.cancel(true);
                            Audio332440.this.metadataTask = null;
                            Audio332440.this.pendingTrackInfoItem = null;
                            Audio332440.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(progressCancelHandler);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar when shareActionVisible is set, and refresh is kept only
     * when needRefreshAction is set; progress requested earlier is replayed once the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    /**
     * Reloads the content ad into the same layout after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the service reference; the unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, then starts a full expansion. The repeat items need a
     * playlist. The shuffle items update the mode but return false, so the superclass sees them
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // This screen only reports that there is no current track to go to.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaybackPosition();
                this.openPlaylistManager();
                getEventAction();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String trackTitle = "";
                // With a prepared service, the share text uses its now-playing text unless that is
                // empty or no_track, then appends the URL of a remote current item. Example: text
                // Song with a remote item gives listening_to filled with Song, a space and the
                // URL.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + currentItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Otherwise the label is built from the playlist's current item.
                    trackTitle = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                String shareText = trackTitle;
                if(trackTitle.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
        }

        // Unhandled items go to the superclass, whose result is returned.
        return handled?true:(super.onOptionsItemSelected(item)?true:false);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * Refreshes dialog 2 from the track info fields on each show, and for dialog 3 starts the
     * fetch whose result replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each section shows its heading, rule line and text only when its text is non-empty.
            // GONE collapses empty sections so they leave no gap.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                // An empty title shows the track_has_no_title text instead of hiding.
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String titleText;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so that scrollTo runs after the dialog lays out; before
                            // layout the scroll view has no content height and the offset would be
                            // lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio332440.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Chooses the fetch for dialog 3. Live streams ask for stream info unless their URL
            // equals lastBadHtml, assets are read through an AssetFileDescriptor, and anything
            // else is fetched from its URL. The callbacks end by removing dialog 3 and showing
            // dialog 2.
            final AudioItem infoItem = this.pendingTrackInfoItem;
            if(infoItem != null) {
                if(infoItem.type.isLiveStream()) {
                    if(this.isNewTrackHtml(infoItem.url)) {
                        this.pendingTrackInfoItem = infoItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Callback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                Audio332440.this.showTrackInfo(infoItem, info);
                            }
                        });
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.url});
                        return;
                    }

                    // A stream already known to give no info skips the fetch and shows the empty
                    // result at once.
                    this.showTrackInfo(infoItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = infoItem;
                // Shared by the asset and remote tasks. It drops the progress dialog, falls back
                // to the item's title when no title tag came back, and opens dialog 2 scrolled to
                // the top.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        Audio332440.this.metadataTask = null;
                        Audio332440.this.pendingTrackInfoItem = null;
                        Audio332440.this.removeDialog(3);
                        Audio332440.this.trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                        Audio332440.this.trackInfoArtist = artist;
                        Audio332440.this.trackInfoAlbum = album;
                        Audio332440.this.trackInfoYear = year;
                        Audio332440.this.trackInfoShoutcast = "";
                        Audio332440.this.trackInfoDescription = infoItem.description;
                        Audio332440.this.trackInfoScrollY = 0;
                        Audio332440.this.showingTrackInfo = true;
                        Audio332440.this.showDialog(2);
                    }
                };
                if(infoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.metadataTask = assetInfoTask;

                    try {
                        String fileName = infoItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "audio" and file "track1.mp3" give "audio/track1.mp3"; a null or empty
                        // folder, or no playlist yet after a rotation, gives the file name alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog shows the item's own title
                        // and description, and fillTrackInfo with null info also records the URL
                        // in lastBadHtml.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio332440.this.removeDialog(3);
                                    Audio332440.this.fillTrackInfo(infoItem, null);
                                    Audio332440.this.trackInfoScrollY = 0;
                                    Audio332440.this.showingTrackInfo = true;
                                    Audio332440.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{infoItem.url});
            } else if(this.uiHandler != null) {
                // With no pending item, for example after a recreation that saved none, the
                // progress dialog is removed on a later pass of the message loop, after this
                // prepare call returns.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio332440.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Result path for stream info. It clears the pending fetch, then does the dialog work through
     * uiHandler, which was created with the activity and so posts to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio332440.this.removeDialog(3);
                    Audio332440.this.fillTrackInfo(item, info);
                    Audio332440.this.trackInfoScrollY = 0;
                    Audio332440.this.showingTrackInfo = true;
                    Audio332440.this.showDialog(2);
                    Audio332440.this.isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if(mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if(subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if(mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(itemId);
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. An empty grantResults means the
     * request was interrupted and is treated as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending track index stored before the prompt selects the track; a denial only clears
        // the pair.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return to a manager-backed playlist, an EXPANDED status triggers a fresh expansion and a
     * SAVED one reloads the file with the 24-hour maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio332440_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.openPlaylistManager();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistAsync(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves dialog state, the pending permission pair, the refresh flags and the title text; the
     * scroll offset is read live from the open dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        // Kept for the permission prompt or write-settings screen that answers after a rotation.
        outState.putInt("PendingPermissionRequest", this.pendingPermissionRequest);
        outState.putInt("PendingPermissionTrack", this.pendingPermissionTrack);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * If the refresh action exists, its action view is expanded now; otherwise refreshInProgress
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startProgress = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }

        this.refreshInProgress = startProgress;
    }

    /**
     * Collapses the refresh action if present and clears the pending flag.
     */
    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Binds the audio service once per start with a START intent, registers each receiver that is
     * not yet registered, binds the cache service and draws the current state; the
     * service-dependent parts update again in the connection callback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStartRequested stops a second bind from starting while one is still pending.
        if(!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent startIntent = new Intent("lanlabex.genesis.app.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("lanlabex.genesis.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.genesis.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // cacheBound becomes true only in the connection callback.
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new Audio332440.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives, this shows the idle state.
        this.updatePlaybackUi();
    }

    /**
     * Mirror of onStart. It saves a manager-backed playlist unless a save is already running,
     * cancels the cache sync, unbinds both services and unregisters every receiver. audioService
     * keeps its reference until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio332440_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the control bar background alone; the text color goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(swatchTextColor);
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to save it
     * under the shared JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("lanlabex.genesis.app.Audio332440.PlaylistManager.action.SAVE", null, this, Audio332440_PlaylistManager.class);
        saveIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332440_playlist.json");
        Audio332440_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Connection for the audio service. On connect it reads the service from the binder, redraws
     * the controls and reconciles playlists. A non-empty service playlist equal to this one
     * replaces the local instance, so both share it; an empty or missing one receives the local
     * playlist; a different one is left alone. Pending auto-play and the indicator updates follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio332440.this.audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            Audio332440.this.serviceBound = true;
            Audio332440.this.updatePlaybackUi();
            if(Audio332440.this.audioService != null && Audio332440.this.isPlayingThisPlaylist() && Audio332440.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio332440.this.startBlinkingTime();
            }

            if(Audio332440.this.playlist != null && Audio332440.this.audioService != null) {
                Playlist servicePlaylist = Audio332440.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio332440.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps the service's cursor and playback
                        // state in the list.
                        Audio332440.this.playlist = servicePlaylist;
                        Audio332440.this.audioService.startIndex = 0;
                        Audio332440.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio332440.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio332440.this.audioService.setPlaylist(Audio332440.this.playlist);
                    Audio332440.this.audioService.startIndex = 0;
                    Audio332440.this.audioService.setAutoResume(false);
                }

                // Unlike refreshPlaylistView, this auto-play does not check whether the service is
                // stopped or paused.
                if(Audio332440.this.autoPlayIndex >= 0) {
                    Audio332440.this.playTrackAt(Audio332440.this.autoPlayIndex);
                    Audio332440.this.autoPlayIndex = -1;
                    Audio332440.this.autoPlayPending = false;
                } else if(Audio332440.this.autoPlayPending) {
                    Audio332440.this.playTrackAt(0);
                    Audio332440.this.autoPlayPending = false;
                }
            }

            Audio332440.this.updateShuffleIndicator(Audio332440.this.getSavedShuffleMode());
            Audio332440.this.updateRepeatIndicator(Audio332440.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio332440.this.serviceBound = false;
        }
    };
    /**
     * On connect it calls switchFile with audio_cache.dat and preload with this screen's cache
     * file, then starts a sync. The sync does nothing until the playlist exists, and
     * refreshPlaylistView starts another once it does.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            Audio332440.this.audioCacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceRef.get();
            Audio332440.this.cacheBound = true;
            Audio332440.this.audioCacheService.switchFile("audio_cache.dat");
            Audio332440.this.audioCacheService.preload("Audio332440_cache.dat");
            Audio332440.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio332440.this.cacheBound = false;
            Audio332440.this.cacheHolder = null;
        }
    };

    /**
     * With -1 the primary color comes from the toolbar theme's text color, and the previous value
     * stays if the theme does not resolve; any other value is used as is. The secondary color is
     * derived from the primary through getInactiveColor, or equals it without a theme. Player
     * controls and times take the primary color, and the two indicators the secondary.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if(swatchTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.primaryIconColor = swatchTextColor;
            }
        } else {
            this.primaryIconColor = swatchTextColor;
        }

        this.secondaryIconColor = this.primaryIconColor;
        int newThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(newThemeResId != 0) {
            this.secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, newThemeResId), this.primaryIconColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryIconColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryIconColor);
        }

        view = (ImageView)this.findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryIconColor);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The Activity calls this during a configuration change, before the old instance is
        // destroyed.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Supplies the audio_main layout to the base class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with files and with the player on a background thread. It reads the
     * activity's fields directly, so activity must be set before execute. For each tracked item, a
     * downloaded flag whose file is missing or whose caching is disabled is cleared, and a
     * DOWNLOADED state is confirmed or reset to NONE. Queued items start downloading when auto
     * download is on, and a PLAYING or STREAMING mark on any item but the current one becomes
     * STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio332440 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean wasChanged = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    // isCancelled is checked for each item, so cancel(true) from startCacheSync or
                    // onStop ends the loop early.
                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isTracked(url)) {
                                CacheItem trackedItem = this.activity.audioCacheService.getCacheItem(url);
                                boolean fileExists;
                                if(trackedItem.downloaded) {
                                    fileExists = false;
                                    // The file counts only when caching is enabled, a file path is
                                    // recorded and a file exists at getCachePath. Example:
                                    // downloaded true with caching disabled clears the flag.
                                    if(cacheEnabled && this.activity.audioCacheService != null && trackedItem.filePath != null && trackedItem.filePath.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(url))).exists()) {
                                        fileExists = true;
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        wasChanged = true;
                                    }
                                } else if(trackedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if(cacheEnabled && this.activity.audioCacheService != null && trackedItem.filePath != null && trackedItem.filePath.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(url))).exists()) {
                                        fileExists = true;
                                    }

                                    if(fileExists) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    // The record counts as changed even when the file exists,
                                    // since setDownloaded still updated it.
                                    wasChanged = true;
                                }

                                CacheItem.CacheState state = trackedItem.state;
                                if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }

                            // While the service plays, the current item is marked STREAMING or
                            // PLAYING, and while it is paused, PAUSED; a stopped service leaves
                            // the item's state as it is.
                            if(playingThisPlaylist && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    wasChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, since no current item is
                    // known.
                    int itemCount = this.activity.playlist.size();

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(this.activity.audioCacheService.isTracked(url)) {
                                CacheItem trackedItem = this.activity.audioCacheService.getCacheItem(url);
                                boolean fileExists;
                                if(trackedItem.downloaded) {
                                    fileExists = false;
                                    if(cacheEnabled && this.activity.audioCacheService != null && trackedItem.filePath != null && trackedItem.filePath.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(url))).exists()) {
                                        fileExists = true;
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        wasChanged = true;
                                    }
                                } else if(trackedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if(cacheEnabled && this.activity.audioCacheService != null && trackedItem.filePath != null && trackedItem.filePath.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(url))).exists()) {
                                        fileExists = true;
                                    }

                                    if(fileExists) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(wasChanged);
        }

        /**
         * Runs on the main thread; the list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean)result;
            if(!this.isCancelled() && wasChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Both the success and the error broadcast show their MESSAGE extra; a missing message shows
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Audio332440.this.showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            } else if("lanlabex.genesis.app.SetRingtoneService.ERROR".equals(action)) {
                Audio332440.this.showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }

        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's last playlist
     * with the saved modes, sync it with the service and redraw the list. NOT_LOADED starts a full
     * expansion, and ERROR hides the progress only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handOverToService = true;
                // Decided before the playlist is replaced: the playlist is handed over only when a
                // service exists and holds no playlist or one equal to the old local list. &&
                // binds tighter than ||. Example: a service playing a different playlist gives
                // false, so its playback is left alone.
                if(Audio332440.this.audioService == null || Audio332440.this.audioService.getPlaylist() != null && !Audio332440.this.audioService.getPlaylist().isSameAs(Audio332440.this.playlist)) {
                    handOverToService = false;
                }

                Playlist.RepeatMode savedRepeatMode = Audio332440.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio332440.this.getSavedShuffleMode();
                Playlist lastPlaylist = Audio332440_PlaylistManager.getLastPlaylist();
                if(lastPlaylist != null) {
                    Audio332440.this.playlist = lastPlaylist;
                    Audio332440.this.playlist.repeatMode = savedRepeatMode;
                    Audio332440.this.playlist.shuffleMode = savedShuffleMode;
                    Audio332440.this.syncWithServicePlaylist(Audio332440.this.playlist);
                    Audio332440.this.refreshPlaylistView();
                    Audio332440.this.updateShuffleIndicator(Audio332440.this.getSavedShuffleMode());
                    Audio332440.this.updateRepeatIndicator(Audio332440.this.getSavedRepeatMode());
                    // A loaded list is written back to the file right away.
                    Audio332440.this.savePlaylist();
                    if(handOverToService) {
                        Audio332440.this.audioService.setPlaylist(Audio332440.this.playlist);
                        Audio332440.this.audioService.startIndex = 0;
                    }

                    Audio332440.this.updatePlaybackUi();
                    if(Audio332440.this.audioService != null && Audio332440.this.isPlayingThisPlaylist() && Audio332440.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio332440.this.startBlinkingTime();
                    }
                }
            } else if("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio332440.this.openPlaylistManager();
            } else if("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOverToService = true;
                if(Audio332440.this.audioService == null || Audio332440.this.audioService.getPlaylist() != null && !Audio332440.this.audioService.getPlaylist().isSameAs(Audio332440.this.playlist)) {
                    handOverToService = false;
                }

                Playlist.RepeatMode savedRepeatMode = Audio332440.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio332440.this.getSavedShuffleMode();
                Playlist lastPlaylist = Audio332440_PlaylistManager.getLastPlaylist();
                if(lastPlaylist != null) {
                    Audio332440.this.playlist = lastPlaylist;
                    Audio332440.this.playlist.repeatMode = savedRepeatMode;
                    Audio332440.this.playlist.shuffleMode = savedShuffleMode;
                    Audio332440.this.syncWithServicePlaylist(Audio332440.this.playlist);
                    Audio332440.this.refreshPlaylistView();
                    Audio332440.this.updateShuffleIndicator(Audio332440.this.getSavedShuffleMode());
                    Audio332440.this.updateRepeatIndicator(Audio332440.this.getSavedRepeatMode());
                    if(handOverToService) {
                        Audio332440.this.audioService.setPlaylist(Audio332440.this.playlist);
                        Audio332440.this.audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when no playlist came back.
                Audio332440.this.hideRefreshProgress();
            } else if("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("lanlabex.genesis.app.Audio332440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio332440.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Shows the ERROR_MESSAGE extra of cache errors as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio332440.this.showToast(intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE"));
        }
    }

    /**
     * Mirrors service broadcasts into the controls. It ignores all of them unless the service
     * holds this screen's playlist, so playback started elsewhere does not change this view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio332440.this.isPlayingThisPlaylist()) {
                return;
            }

            if("lanlabex.genesis.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("lanlabex.genesis.app.extra.STATE");
                intent.getIntExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                // A null state name throws NullPointerException, and an unknown one
                // IllegalArgumentException.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the time for the new track.
                    case Preparing:
                        if(Audio332440.this.audioService != null) {
                            Audio332440.this.setTrackTitleText(Audio332440.this.audioService.getNowPlayingText());
                        }

                        Audio332440.this.updatePlayPauseButtons(true);
                        Audio332440.this.stopBlinkingTime();
                        if(Audio332440.this.seekBar != null) {
                            Audio332440.this.seekBar.setProgress(0);
                        }

                        Audio332440.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the time and clears the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        if(Audio332440.this.seekBar == null) {
                            Audio332440.this.seekBar = (SeekBar)Audio332440.this.findViewById(R.id.seekbar);
                        }

                        if(Audio332440.this.seekBar != null) {
                            Audio332440.this.seekBar.setProgress(0);
                        }

                        Audio332440.this.setCurrentTimeText("0:00");
                        Audio332440.this.updatePlayPauseButtons(false);
                        Audio332440.this.stopBlinkingTime();
                        if(Audio332440.this.statusText != null && !Audio332440.this.statusText.equals(Audio332440.this.getString(R.string.no_track))) {
                            Audio332440.this.setTrackTitleText("");
                        }
                        break;
                    // Playing does a full update, which also restarts the position poller.
                    case Playing:
                        Audio332440.this.updatePlaybackUi();
                        Audio332440.this.updatePlayPauseButtons(true);
                        Audio332440.this.stopBlinkingTime();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        Audio332440.this.updatePlayPauseButtons(false);
                        Audio332440.this.startBlinkingTime();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio332440.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("lanlabex.genesis.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only when the seek bar is cached; onStop clears it.
                if(Audio332440.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("lanlabex.genesis.app.extra.SEEK_POSITION", 0);
                    Audio332440.this.seekBar.setProgress(seekPosition);
                    Audio332440.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("lanlabex.genesis.app.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // and the title is something other than no_track blanks the title instead.
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(Audio332440.this.audioService != null && Audio332440.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio332440.this.statusText != null && !Audio332440.this.statusText.equals(Audio332440.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio332440.this.getString(R.string.no_track);
                }

                Audio332440.this.setTrackTitleText(nowPlayingText);
            } else if("lanlabex.genesis.app.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("lanlabex.genesis.app.broadcast.ERROR".equals(action)) {
                // The error shows in the title slot, and updatePlaybackUi keeps it afterwards,
                // because that method rewrites the title only when the text is null or no_track or
                // the view was cleared.
                String errorMessage = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio332440.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
