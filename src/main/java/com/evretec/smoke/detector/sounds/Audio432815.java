/*
 * Shows a list of audio tracks and lets the user play, pause, stop, skip, share them, set them as
 * ringtone, notification or alarm sound, manage their cached downloads, and view their metadata.
 * The playlist is either built at once from four string-array resources or loaded or expanded by
 * Audio432815_PlaylistManager, which reports back through local broadcasts that swap the new
 * playlist in and push it to the bound playback service. The playlist, audioService and
 * cacheService fields are shared by the receivers, the click and menu handlers, and the background
 * CacheSyncTask. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the receivers only act between those two calls. Setting a
 * sound runs in order: write-settings check (request 50), then the storage permission, then
 * SetRingtoneService; track info runs the progress dialog 3, then the details dialog 2.
 */
package com.evretec.smoke.detector.sounds;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.Resources;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to PlaylistAdapter as the click, item-click and context-menu listener, so row taps
 * reach onItemClick and long presses reach onCreateContextMenu and onContextItemSelected.
 */
public class Audio432815
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean sFlagEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent activity can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches. The share paths pass it to ActivityNames.getTitle to build
     * fallback text.
     */
    int activityIndex = -1;

    /**
     * Last text written by setTrackTitle, such as a service error message; it is saved under
     * "StatusText" and written back to the title view in onCreate so the message survives
     * recreation.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * The sound kind waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the list
     * position it applies to; -1 means nothing is pending. Both survive the round trip to the
     * settings screen and the permission dialog, and every path that ends or drops the request
     * resets both to -1 together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    private Playlist playlist;
    private DialogTaskHolder dialogTaskHolder;

    /**
     * Null until onServiceConnected delivers the binder's reference and again after onDestroy;
     * nearly every handler checks it first, because clicks and broadcasts can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;

    private int pendingSeekPosition = -536870913;
    private int savedSeekPosition = -536870913;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change from a real exit and leave playback running
     * during the change.
     */
    private boolean retainingInstance;

    /**
     * serviceRequested stops onStart from issuing a second bindService while the first connection
     * is still pending; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceRequested = false;

    /**
     * These fields hold what dialog 2 shows. onPrepareDialog reads them, onSaveInstanceState
     * stores them, and onCreate reads them back, so an open details dialog comes back with the
     * same content and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * Track whose metadata is being fetched while dialog 3 is up. It is saved as the
     * "GettingTrackInfo" parcelable, so a fetch interrupted by recreation is started again, and
     * each finishing, failing or cancelling path sets it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; the progress dialog's cancel and onDestroy call cancel(true) on it, and
     * the callbacks null it when they finish.
     */
    MetadataTask metadataTask;
    /**
     * A live stream whose url equals this value is not resolved again: onPrepareDialog goes
     * straight to onStreamInfoReady with empty stream info. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when a saved playlist exists. It decides between loading through the manager and
     * building from resources in onCreate, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service and playlist are both ready; the
     * connection callback and refreshPlaylistView clear it after acting on it.
     */
    private boolean playOnConnect;

    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item, which happens only while
     * needRefreshAction is set; startRefreshProgress swaps a ProgressBar into this item's action
     * view.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady; // RefreshActionItem and playlistExpandable can arrive in either order (or neither)

    private boolean needRefreshAction; // was refresh menu item needed at any point?

    /**
     * Control which entries onCreateContextMenu adds and whether onContextItemSelected acts on
     * groups 1 to 4; share starts off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    private boolean showShareAction = false;

    private boolean timeVisible = false;

    /**
     * Built while the activity is constructed, so it posts to the main thread; the metadata
     * callbacks use it to run dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to
     * decide whether leaving the screen should stop playback.
     */
    private int startRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * either by the service connection or by refreshPlaylistView, whichever first finds both the
     * service and the playlist present, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service and reconciles its playlist with the one shown here before any
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; when that yields null the
            // connection is still marked bound, but the early return below skips all
            // reconciliation.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist == null || audioService == null) {
                return;
            }

            // If the service holds no tracks it takes this playlist without playing. If it holds a
            // matching playlist, this activity adopts the service's instance so both share one
            // current index, and the adapter is repointed. A different, non-matching playlist in
            // the service is left untouched.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setPlayOnLoad(false);
            }
            else {
                if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
            }

            // An explicit autoplay track wins over playOnConnect; both are cleared here so
            // refreshPlaylistView does not start the same track a second time.
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                playOnConnect = false;
            }
            else if (playOnConnect) {
                playTrackAt(0);
                playOnConnect = false;
            }
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask syncTask;

    /**
     * Receives the cache service, makes "audio_cache.dat" its current cache, merges the
     * per-activity cache file, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            dialogTaskHolder = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder's serviceRef, as with the playback
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            String filePath = "audio_cache.dat";
            if ((filePath != null) && (filePath.length() > 0)) {
                // Nothing is switched when the wanted file is already current. A loaded but
                // different cache is first stored with putCacheMap and saved to its own file so
                // its entries are not lost; when no cache name is current the switch is made with
                // true instead of false; a null cacheMap switches directly.
                if (cacheService.cacheMap != null) {
                    String cachePath = cacheService.currentCacheName;
                    if (!filePath.equals(cachePath)) {
                        if ((cachePath == null) || (cachePath.length() <= 0)) {
                            // no cache is current, so switch to the wanted one without saving
                            cacheService.switchCache(filePath, true);
                        }
                        else {
                            // save and unload the current cache before switching
                            AudioCacheService.putCacheMap(cachePath, cacheService.cacheMap);
                            cacheService.saveCacheFile(cachePath);
                            cacheService.switchCache(filePath, false);
                        }
                    }
                }
                else {
                    // cacheMap is null; switch to the one we want immediately
                    cacheService.switchCache(filePath, false);
                }
            }

            // Starts AudioCacheLoader to merge "Audio432815_cache.dat" into the current cache and
            // delete it, unless the service has recorded that file as not found or already uses it
            // as the current cache.
            if (!("Audio432815_cache.dat".length() <= 0) && (!AudioCacheService.wasNotFound(cacheService, "Audio432815_cache.dat")) && (!"Audio432815_cache.dat".equals(cacheService.currentCacheName))) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.FILENAME", "Audio432815_cache.dat");
                loadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }

            // Runs on every cache connection to reconcile the cache entries of this playlist with
            // files on disk and the playback state; onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio432815.this;
            syncTask.execute();
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; timeVisible holds the state to
     * apply on the next run, so starting from false the first run hides the view and the second
     * shows it.
     */
    private DelayedRunnable blinkTask = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Moves the seek bar and time label to the service's current position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label shows "0:00" instead
                // of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Reschedules itself every second only while the service reports playing, so the
                // loop ends by itself on pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L); // 1000 = 1 second
                }
            }
        }
    };

    /**
     * Listens to the playback service's local broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing a playlist that matches this
            // one, so another list's events never redraw these rows.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evretec.smoke.detector.sounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.smoke.detector.sounds.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.smoke.detector.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.evretec.smoke.detector.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop, so it is looked up again on the first position
                // update after a restart.
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evretec.smoke.detector.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evretec.smoke.detector.sounds.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evretec.smoke.detector.sounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.smoke.detector.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evretec.smoke.detector.sounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since matches must compare
                // against the list the service was using; a service with no playlist also counts
                // as current.
                boolean serviceCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist()).matches(playlist));
                // Repeat and shuffle modes are captured from the present state and applied to the
                // incoming playlist, so the user's modes survive a reload instead of taking
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio432815_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist carries the service's current track over to the new
                    // list, then the rows are redrawn and the playlist is saved back through the
                    // manager.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // Repoints a current service at the new instance even when
                    // updateServicePlaylist returned early, so later index changes here are seen
                    // by the service.
                    if (serviceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the playlist is expanded from resources
                // instead; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a load, except nothing is saved here (expandPlaylist already
                // asks the manager to save after expanding) and the refresh spinner is stopped.
                boolean serviceCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist()).matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio432815_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (serviceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
                // spinner.
                String statusTag = intent.getStringExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text for one item. With title "Siren", artist "Crew", no album and year
     * "1999" the label is "Siren (Crew, 1999)"; a shareable item then gets a space and its url.
     * With no title the url alone is used, and with neither (or a null item) the label is empty.
     * The label is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String itemLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The bracket is added only when at least one of artist, album or year is
                // non-empty; the parts are then joined with ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // The title is non-empty here, so the url is always joined after a space.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }

                itemLabel = title;
            }
            else {
                // Without a title the url is used as it stands; the shareable check does not apply
                // on this branch.
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    itemLabel = audioItem.url;
                }
            }
        }

        // The resource string is formatted with the label, so the result is never empty even when
        // the label is.
        return getString(R.string.listening_to, itemLabel);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml, so a null url also takes the
     * empty-info path in onPrepareDialog.
     */
    private boolean hasNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the row position, which onContextItemSelected reads back. Invalid
     * positions add nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and a phone radio, matching the check
        // setItemAsSound repeats.
        if (ringtoneMenuEnabled) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * First step when the app may not yet change system settings: records the pending request,
     * explains why, and on OK opens the system write-settings screen; onActivityResult continues
     * with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        // general message explaining why the permission is needed before requesting it
        final String dialogMessage = getString(R.string.write_settings_permission_request);
        // Any answer other than OK, including dismissal, resets the pending request, so a later
        // settings result finds nothing to resume.
        showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any answer but positive, or a cancel, drops the pending request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        // permission can only be granted in settings
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.evretec.smoke.detector.sounds"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install, so it is reported as held.
     */
    private boolean canWriteSettings() {
        boolean canAccess;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canAccess = Settings.System.canWrite(this);
        }
        else {
            canAccess = true; // no runtime permissions needed before M
        }
        return canAccess;
    }

    /**
     * Second step: needs storage write access. When it is already held the sound is set at once
     * and the pending request cleared; otherwise the permission is requested, after an explanation
     * if the platform asks for one, and onRequestPermissionsResult finishes the job. The request
     * code equals the sound kind, which is how the result is mapped back.
     */
    private void requestSetSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // no permission to save; should we ask?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // general message explaining why the permission is needed before requesting it
                final String dialogMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, the same value passed in, so
                                // the result arrives under code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio432815.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes outside 1 to 3 set nothing but still clear the pending request.
            switch (requestCode) {
                case 1: {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtones, that the device has a phone; each
     * failure shows a long toast and stops.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed length, so it cannot be stored as a sound file; the refusal
        // names the sound kind.
        if (audioItem.stream.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
        // reports back through the RINGTONE_SET or ERROR broadcast.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.evretec.smoke.detector.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.evretec.smoke.detector.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.evretec.smoke.detector.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, and every caller here passes one of the three.
     */
    private String soundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only storage counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    /**
     * A missing TelephonyManager is taken as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a cellular radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner once the refresh item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared in both cases so a later menu build does not restart a spinner
     * that was already stopped.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and otherwise repoints it, restores the saved scroll
     * position, then handles any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListScrollPosition();

            // Autoplay only runs once both the playlist and the service exist; otherwise
            // autoPlayTrack and playOnConnect stay set for the connection callback.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean playingSame = playlist.matches(audioService.getPlaylist());
                    // Playback starts only when the service is buffering, or is paused on a
                    // different playlist, so a track already loaded from this same list is not
                    // restarted. autoPlayTrack is cleared whether or not it played.
                    if (audioService.isBuffering() || ((audioService.isPaused()) && (!playingSame))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (playOnConnect) {
                    boolean playingSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isBuffering() || ((audioService.isPaused()) && (!playingSame))) {
                        playTrackAt(0);
                    }
                }

                // Cleared whenever the service is known, whether or not a track was started.
                playOnConnect = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's playlist
     * equals this activity's playlist (same instance, or equal in all ten compared fields), the
     * service's current index is copied over. Otherwise a non-matching list makes the method
     * return without touching the service. A matching list keeps the old index when it still
     * points at the playing track, or searches for that track.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.ensureInitialized();

            boolean itemEquals = false;
            // Note the comparison uses the activity's playlist field, not newPlaylist; the
            // receivers call this after assigning newPlaylist to that field, so the two are the
            // same there.
            if (playlist != audioPlaylist) {
                if (playlist != null) {
                    itemEquals = EqualsUtil.areEqual(audioPlaylist.sourceType, playlist.sourceType) && EqualsUtil.areEqual(audioPlaylist.id, playlist.id) && EqualsUtil.areEqual(audioPlaylist.title, playlist.title) && EqualsUtil.areEqual(audioPlaylist.folder, playlist.folder) && EqualsUtil.areEqual(audioPlaylist.shuffleMode, playlist.shuffleMode) && EqualsUtil.areEqual(audioPlaylist.resourceKey, playlist.resourceKey) && EqualsUtil.areEqual(audioPlaylist.repeatMode, playlist.repeatMode) && EqualsUtil.areEqual(audioPlaylist.filesKey, playlist.filesKey) && EqualsUtil.areEqual(audioPlaylist.items, playlist.items) && EqualsUtil.areEqual(audioPlaylist.sourceClass, playlist.sourceClass);
                }
            }
            else {
                itemEquals = true;
            }

            // for a different but matching playlist, carry the service's current track over to the new list
            if (!itemEquals) {
                // The service keeps its own list when the new one is unrelated to it.
                if (!audioPlaylist.matches(newPlaylist)) {
                    return;
                }

                // The old list's index is trusted only when it is set and still names the
                // service's current item; otherwise the index is rebuilt from -1.
                int currentIndex = audioPlaylist.getCurrentIndex();
                if ((currentIndex == -1) || (!AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            // First search is by AudioItem equality. If that fails, the url is
                            // compared ignoring case: a current item with url "B.MP3" finds a new
                            // list holding "a.mp3" and "b.mp3" at index 1.
                            for (int itemIndex = 0, s = newPlaylist.items.size(); itemIndex < s; ++itemIndex) {
                                if (currentItem.equals(newPlaylist.items.get(itemIndex))) {
                                    currentIndex = itemIndex;
                                    break;
                                }
                            }
                        }

                        if (currentIndex == -1) {
                            String itemUrl = currentItem.url;
                            if ((newPlaylist.items != null) && (itemUrl != null)) {
                                for (int newUrlIndex = 0, s = newPlaylist.items.size(); newUrlIndex < s; ++newUrlIndex) {
                                    if (itemUrl.equalsIgnoreCase(newPlaylist.items.get(newUrlIndex).url)) {
                                        currentIndex = newUrlIndex;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            else {
                // Equal lists share positions, so the service's own index is copied directly.
                newPlaylist.currentIndex = audioService.getCurrentIndex();
            }
        }

        // Reached also when the service had no playlist, in which case newPlaylist is handed over
        // with its own index.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker, with the "material" key, whether the parent screen can be navigated
     * to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same class-name array is searched in onCreate to set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio432815_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist: through the manager when
     * one is saved, built at once from resources when none is, or left for a running manager job
     * to deliver by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio432815_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Lets RecyclerView skip relayout when the adapter content changes, which suits rows whose
        // size does not depend on content.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find this activity's index in classes array
        if (activityIndex == -1) {
            // Entries are class names relative to the application package; with the package prefix
            // "p." an array of "Main" and "Audio432815" matches "p.Audio432815" at index 1.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);

            String thisClassName = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0, length = activityClassNames.length; i < length; ++i) {
                if (thisClassName.equals(prefix + activityClassNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        // Any of these keys present means the activity is coming back from recreation; a pending
        // metadata fetch counts as restoring track info just like an open details dialog.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status message is shown again so an error line is not lost on rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // An index from the launching intent is played once both the service and playlist are
            // ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Playing on connect is never requested from onCreate; only an explicit autoplay track
        // starts playback here.
        playOnConnect = false;

        // Only when the manager is idle is a new load or build started; a running job will deliver
        // its result through the receivers once onStart registers them.
        if (!Audio432815_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is being restored the load is asked with a maximum age of 0
                // instead of one day.
                boolean skipLoad = (showingTrackInfo || restoringTrackInfo);
                long maxLoadTime = (skipLoad) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxLoadTime);
            }
            else {
                // No saved playlist: the list is built synchronously from the four track string
                // arrays under the key "Audio432815/playlist_0", with the current repeat and
                // shuffle modes, and shown at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.playlistKey = "Audio432815/playlist_0";
                expander.state = Playlist.Expander.ExpanderState.READY;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio432815_track_files);
                String[] titles = res.getStringArray(R.array.Audio432815_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio432815_track_descriptions);
                String[] urlTypes = res.getStringArray(R.array.Audio432815_track_types);
                expander.processData(files, titles, descriptions, urlTypes);
                expander.sourceType = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.sourceClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are derived again; after recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSaved(this);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Audio432815_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream that playback uses, even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up content ad layout
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));

        // The starting rotation lets onPause ignore pauses caused by rotating the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * The saved preference wins. savedRepeatMode falls back to OFF when no mode was stored, so the
     * playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = savedRepeatMode();
        if (currentRepeatMode == null) {
            if (playlist != null) {
                currentRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            }
            else {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentRepeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            }
            else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListScrollPosition under "listIndex",
     * defaulting to the top.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so the top is stored
            // instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the setting is now allowed and a request is pending, the storage-permission step continues;
     * otherwise the request is dropped. All results are also passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                    requestSetSoundPermission(pendingRequestCode, pendingItemPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no colour was extracted, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress indicator while metadata is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case 3:
                // Cancelling the indeterminate progress stops the fetch, drops the pending item
                // and removes the dialog, so the next showDialog(3) builds a new one and
                // onPrepareDialog starts a fresh fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens on cancel if no fetch is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 the stored fields are written into the inflated view; for dialog 3 the metadata
     * fetch for pendingTrackInfoItem is started, so every showing of the progress dialog begins a
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, trackInfoShoutcast, description) shows its
            // heading, divider line and text only when its value is non-empty; otherwise all three
            // are set to GONE so no empty heading remains.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String message = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(message);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored after the next layout pass, once the
                        // description text has been measured.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Without an item the missing-track error dialog is posted; its cancel clears the
            // pending item and removes this progress dialog.
            final AudioItem toGetInfo = pendingTrackInfoItem;
            if (toGetInfo == null) {
                if (handler != null) {
                    handler.post(new ShowNoTrackRunnable(this));
                }
            }
            else {
                if (toGetInfo.stream.isLive()) {
                    // A live stream is resolved with StreamResolveTask unless its url equals
                    // lastBadHtml, in which case the details dialog opens with empty stream info.
                    if (hasNewBadHtml(toGetInfo.url)) {
                        pendingTrackInfoItem = toGetInfo;
                        StreamCallback cb = new StreamCallback(this, toGetInfo);
                        StreamResolveTask streamResolveTask = new StreamResolveTask(cb);
                        metadataTask = streamResolveTask;
                        streamResolveTask.execute(new String[]{toGetInfo.url});
                    }
                    else {
                        // StreamInfo.empty() makes showTrackInfo fall back to the item's own
                        // title.
                        onStreamInfoReady(toGetInfo, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = toGetInfo;
                    MetadataCallback cb = new MetadataCallback(this, toGetInfo);
                    // Bundled assets are read through a file descriptor for TrackInfoTask; other
                    // items are fetched by url with DownloadTask, both reporting through
                    // MetadataCallback.
                    if (toGetInfo.isAsset()) {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(cb);
                        metadataTask = trackInfoTask;
                        try {
                            String url = toGetInfo.url;
                            // The playlist folder is prefixed when set: folder "sounds" and url
                            // "alarm.mp3" open the asset "sounds/alarm.mp3".
                            String folderPath = playlist.folder;
                            if ((folderPath != null) && (!"".equals(folderPath))) {
                                url = folderPath + "/" + url;
                            }
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened the fetch state is cleared and a
                            // generic error toast is posted.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowErrorRunnable(this, toGetInfo));
                            }
                        }
                    }
                    else {
                        DownloadTask downloadTask = new DownloadTask(cb);
                        metadataTask = downloadTask;
                        downloadTask.execute(new String[]{toGetInfo.url});
                    }
                }
            }
        }
    }

    /**
     * Shows text in the track title view and records it in statusText for saving; the view is
     * looked up lazily because onStop and playTrackAt null the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Forwards a resolved stream's info to onStreamInfoReady together with the item captured when
     * the task began.
     */
    final class StreamCallback implements StreamResolveTask.Listener {
        private final Audio432815 activity;
        private final AudioItem audioItem;

        StreamCallback(Audio432815 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            activity.onStreamInfoReady(audioItem, info);
        }
    }

    /**
     * Receives file metadata and opens the details dialog with it.
     */
    final class MetadataCallback implements TrackInfoTask.Listener {
        private final Audio432815 activity;
        private final AudioItem audioItem;

        MetadataCallback(Audio432815 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(String title, String artist, String album, String year) {
            activity.metadataTask = null;
            activity.pendingTrackInfoItem = null;
            // Empty metadata title falls back to the item's title; artist, album and year are
            // taken as given, and the stream section is blanked so it is hidden.
            activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            // Dialog changes are posted to the main-thread handler: remove the progress dialog,
            // reset scroll, mark the details as showing, then showDialog(2), whose onPrepareDialog
            // reads the fields set above.
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Shows the generic error message as a long toast; it is posted through the handler after an
     * asset fails to open.
     */
    public class ShowErrorRunnable implements Runnable {
        private AudioItem toGetInfo;
        private Activity thisActivity;

        public ShowErrorRunnable(Activity activity, AudioItem audioItem) {
            thisActivity = activity;
            toGetInfo = audioItem;
        }

        @Override
        public void run() {
            String errorMessage = thisActivity.getString(R.string.error_something_went_wrong);
            Toast toast = Toast.makeText(thisActivity, errorMessage, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * The cancel button only dismisses. Back or an outside touch cancels, which clears the pending
     * item and removes dialog 3 so it is rebuilt next time.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Shows the missing-track message in an error dialog when the progress dialog has no item to
     * fetch.
     */
    public class ShowNoTrackRunnable implements Runnable {
        private Activity thisActivity;

        public ShowNoTrackRunnable(Activity activity) {
            thisActivity = activity;
        }

        @Override
        public void run() {
            String errorMessage = thisActivity.getString(R.string.audio_error_track_missing);
            showErrorDialog(errorMessage);
        }
    }

    /**
     * Clears the fetch state, then on the main thread fills the fields through showTrackInfo and
     * swaps the progress dialog for the details dialog with scroll reset to the top.
     */
    private void onStreamInfoReady(final AudioItem audioItem, final StreamInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Fills the details fields for a stream. Artist, album and year always end up empty, so those
     * sections are hidden, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo info) {
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";

        // The empty marker is compared by identity, so only the exact StreamInfo.empty() instance
        // or null skips the stream section.
        if ((info != null) && (info != StreamInfo.empty())) {
            String breakLine = System.getProperty("line.separator");
            String streamTitle = info.getTitle();

            String title = audioItem.title;
            // A non-empty stream title is added under the item title after a blank line: "Radio"
            // and "Song X" give "Radio", an empty line, then "Song X", using the platform line
            // separator.
            if (streamTitle.length() > 0) {
                title += breakLine + breakLine + streamTitle;
            }
            trackInfoTitle = title;

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + breakLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + breakLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + breakLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
        }

        // Assigned on both branches, so values from a previous track never linger in the dialog.
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = audioItem.description;
    }

    /**
     * The view is looked up on first use and kept afterwards.
     */
    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Lowercases the type name and appends "_event", giving "soundboard_event".
     */
    private static String analyticsEventName() {
        String eventName = "Soundboard";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services and registers the three local receivers; onStop undoes
     * each step and nulls the receivers, so they are registered afresh on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding goes through SoundboardService with the START action and player type 1; the flag
        // stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceRequested) {
            serviceRequested = true;
            Intent audioIntent = new Intent("com.evretec.smoke.detector.sounds.soundboard.action.START", null, this, SoundboardService.class);
            audioIntent.putExtra("com.evretec.smoke.detector.sounds.extra.PLAYER_TYPE", 1);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no pending flag, so a second onStart before its connection arrives
        // binds again.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the five playback broadcasts AudioServiceReceiver handles; local
        // broadcasts stay inside the app process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.smoke.detector.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.smoke.detector.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.smoke.detector.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.smoke.detector.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.smoke.detector.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * When returning to a stopped activity with a saved playlist, the manager's last status
     * decides: EXPANDED expands again, SAVED reloads with a one-day maximum age, and other
     * statuses leave the current list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio432815_PlaylistManager.readStatus(this);
            // Returns early so the SAVED branch cannot also run.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming destroy as a configuration change so playback is not stopped.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when leaving the screen without rotating, and saves the scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        // During a rotation the display already reports the new rotation, so an activity started
        // at ROTATION_0 and paused at ROTATION_90 keeps playing, while a pause at ROTATION_0 sends
        // the stop action.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int newRotation = display.getRotation();
                if (startRotation == newRotation) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
        }

        // Saved on every pause so refreshPlaylistView can restore the position after recreation or
        // a reload.
        saveListScrollPosition();

        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up and saves the playlist.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since an expansion
        // saves its own result.
        if (playlistExpandable && (!Audio432815_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again after restart; stopping the spinner also
        // clears its deferred-start flag.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Stops playback unless the activity is being recreated, cancels any metadata fetch and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Leaving by the home key or another user action stops a playing track unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Keys match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The details dialog's scroll offset is read only while it is showing; otherwise the last
        // stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Codes 1 to 3 come from requestSetSoundPermission and map back to the sound kind; the
     * position is the one stored before asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as from an interrupted request, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether granted, denied or passed to the
        // base class.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Builds the toolbar menu: the share item is kept only when showShareAction is set, and the
     * refresh item only when a saved playlist has been seen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is always shown on the toolbar.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets a spinner requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's variant that takes the inflater, with false as its
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar items; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh:
                saveListScrollPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // With no service or no loaded track, the text comes from the playlist's current
                // item through buildTrackLabel, and the activity title is used only when that
                // label is empty.
                if (audioService == null || (!audioService.hasTrack())) {
                    String locationUrl = "";
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            locationUrl = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }

                    if (locationUrl.length() == 0) {
                        locationUrl = ActivityNames.getTitle(this, activityIndex);
                        locationUrl = getString(R.string.listening_to, locationUrl);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, locationUrl);
                    startActivity(shareIntent);
                }
                else {
                    // The service's title is used unless it equals the no_track placeholder; a
                    // shareable item adds its url after a space.
                    String trackTitle = audioService.getCurrentTitle();

                    String titleForShare = "";
                    // With neither title nor url the activity title is shared instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        titleForShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isShareable())) {
                        if (titleForShare.length() > 0) {
                            titleForShare += " ";
                        }

                        titleForShare += audioItem.url;
                    }

                    String locationUrl = titleForShare;
                    if (locationUrl.length() == 0) {
                        locationUrl = ActivityNames.getTitle(this, activityIndex);
                        locationUrl = getString(R.string.listening_to, locationUrl);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, locationUrl);
                    startActivity(shareIntent);
                }
                break;

            // Sends the stop action to whichever service class is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                itemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                itemHandled = false;
                break;
            }

            // The repeat items need a playlist; they change the mode without a toast, as the
            // message is null.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else { itemHandled = false; }
                break;
            }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else { itemHandled = false; }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else { itemHandled = false; }
                break;

            default:
                itemHandled = false;
        }

        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * startService; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.action.SAVE", null, this, Audio432815_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME", "Audio432815_playlist.json");
        // Saves whatever playlist is current, including null.
        Audio432815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track array resources and save it to
     * "Audio432815_playlist.json", then shows the spinner until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent loadPlaylistIntent = new Intent("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio432815_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.playlistKey = "Audio432815/playlist_0";
        expander.sourceType = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.sourceClass = getClass().getName();

        // The seed playlist carries only key, type, modes and class; the manager fills in the
        // tracks from the resource ids below.
        Audio432815_PlaylistManager.setCurrentPlaylist(expander.build());

        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio432815_track_files);
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio432815_track_titles);
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio432815_track_descriptions);
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio432815_track_types);
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME", "Audio432815_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not save again.
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadPlaylistIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to read "Audio432815_playlist.json" if it is no older than maxLoadTime
     * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxLoadTime) {
        Intent loadPlaylistIntent = new Intent("com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.action.LOAD", null, this, Audio432815_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME", "Audio432815_playlist.json");
        loadPlaylistIntent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadTime);
        startService(loadPlaylistIntent);
    }

    /**
     * Handles the transport and indicator buttons; ids not listed fall into default and do
     * nothing.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }

        switch (target.getId()) {
            default:
                break;

        // audio controls

            case R.id.play:
                // The service is handed this playlist before each play, so the play button always
                // plays from this list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent; without a playlist index 0 is sent.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.evretec.smoke.detector.sounds.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.evretec.smoke.detector.sounds.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // When the service plays this list, rewind and skip go to the service; otherwise only
            // the local cursor moves and the rows are redrawn.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // Without a playlist there is nothing to move, so the no-playlist error is
                    // shown.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast errorToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        if (errorToast != null) {
                            errorToast.show();
                        }
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast errorToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        if (errorToast != null) {
                            errorToast.show();
                        }
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = currentShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying each step through
            // setRepeatMode with a toast.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Makes index current in the playlist and asks the service to play it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so nothing plays until the adapter exists or when
        // the index has no item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayOnLoad(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evretec.smoke.detector.sounds.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropped so setTrackTitle looks the view up again.
            titleView = null;

            // If the service is not yet bound, the play intent itself is used to bind;
            // onServiceConnected then reconciles the playlist.
            if (!serviceBound) {
                serviceRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE", which savedRepeatMode reads back; a toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preference file name is shared with savedRepeatMode, so both must change together.
        SharedPreferences prefs = getSharedPreferences("com.evretec.smoke.detector.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showInfoToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.smoke.detector.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Keeps one Toast and only changes its text, so quick repeated taps update the same toast
     * instead of queueing several.
     */
    private void showInfoToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * False without a service or playlist; matching itself is decided by Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; any mode other than
     * ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id selects the
     * action; groups 1 to 4 come from that menu, the others from menus built elsewhere.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean itemHandled = true;
        // -1 means the item did not come from a row, so the base class handles it.
        if ((position == -1)) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 opens track info: storing the item and showing dialog 3 starts the fetch in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // When system settings may be written, the storage-permission step runs directly;
            // otherwise the settings screen comes first and onActivityResult resumes.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one row's label; a missing playlist or item shows an error toast and nothing
            // is shared.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    AudioItem audioItem = null;
                    String errorMessage = null;
                    if (playlist == null) {
                        errorMessage = getString(R.string.error_no_playlist);
                    } else {
                        audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    }

                    String titleForShare = null;
                    if (errorMessage == null) {
                        titleForShare = buildTrackLabel(audioItem);
                    } else if (errorMessage.length() > 0) {
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }

                    // An empty label is replaced by the activity title wrapped in listening_to.
                    if (titleForShare != null) {
                        if (titleForShare.length() == 0) {
                            titleForShare = ActivityNames.getTitle(this, activityIndex);
                            titleForShare = getString(R.string.listening_to, titleForShare);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, titleForShare);
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a remote, non-live track and plays it when done. A play intent
            // for AudioService carrying index, player type, playlist id, manager prefix, title and
            // a pending intent that reloads the saved playlist is wrapped in a PendingIntent and
            // handed to the cache service, or sent with a DOWNLOAD intent if the service is not
            // bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.stream.isLive()) {
                                // Each PendingIntent gets a fresh request code from
                                // NotificationIds, so two downloads do not share one
                                // PendingIntent.
                                int startPlayRequest = NotificationIds.nextId();
                                String title = audioItem.title;
                                Intent intent = new Intent("com.evretec.smoke.detector.sounds.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.evretec.smoke.detector.sounds.extra.TRACK_INDEX", position);
                                intent.putExtra("com.evretec.smoke.detector.sounds.extra.PLAYER_TYPE", 1);
                                if (playlist != null) {
                                    intent.putExtra("com.evretec.smoke.detector.sounds.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent.putExtra("com.evretec.smoke.detector.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio432815_PlaylistManager.getActionPrefix());

                                if ((title != null) && (!title.isEmpty())) {
                                    intent.putExtra("com.evretec.smoke.detector.sounds.extra.TITLE", title);
                                }

                                // Lets the playback side reload this playlist from
                                // "Audio432815_playlist.json" when it starts from the finished
                                // download.
                                Intent loadIntent = Audio432815_PlaylistManager.createLoadIntent(this, "Audio432815_playlist.json");
                                intent.putExtra("com.evretec.smoke.detector.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, startPlayRequest, intent, 0);
                                if (pendingIntent != null) {
                                    // The bound service is called directly; otherwise the same
                                    // request goes as an intent with AUTOPLAY set.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.evretec.smoke.detector.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(downloadIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Group 12 queues a download of a remote, non-live track without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.stream.isLive()) {
                                Intent downloadIntent;
                                if (cacheService == null) {
                                    downloadIntent = new Intent("com.evretec.smoke.detector.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.queueDownload(audioItem.url);
                                }
                            }
                        }
                    }
                }
                break;
            // Group 13 cancels a download of this row's url; it needs the bound cache service to
            // read the entry's state.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // cancel a queued or running download of this track
                        String itemUrl = audioItem.url;
                        if ((cacheService.cacheMap != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
                            CacheItem.State state = cacheService.cacheMap.getState(itemUrl);
                            // Only queued or running downloads get a cancel; the request goes to
                            // FileDownloader with the url, the current time and the current cache
                            // file name.
                            if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.evretec.smoke.detector.sounds.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", itemUrl);
                                cancelIntent.putExtra("com.evretec.smoke.detector.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evretec.smoke.detector.sounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentCacheName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the row can be
            // played.
            case 16: {
                if ((audioService != null) && (playlist != null) && ((playlist.matches(audioService.getPlaylist())) && (playlist.canPlayAt(position)))) {
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) && ((playlist.matches(audioService.getPlaylist())) && (playlist.canPlayAt(position)))) {
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Group 18 drops a cached track: when it belongs to the service's playlist the stream
            // is reset first; in both cases the cached size is set to 0 and the rows are redrawn.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean deleted = false;
                    // This branch resets the stream even without a cache service, and still counts
                    // as deleted.
                    if ((playlist.matches(audioService.getPlaylist())) && (playlist.canPlayAt(position))) {
                        audioService.playerType = 1;
                        audioService.setPlayOnLoad(false);
                        audioService.resetStream();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.urlAt(position), 0);
                        }
                        deleted = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.urlAt(position), 0);
                        deleted = true;
                    }
                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 19 deletes the cache entry, directly through the bound service or by intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.smoke.detector.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;

            default: {
                itemHandled = super.onContextItemSelected(item);
                break;
            }
        }

        return itemHandled;
    }

    /**
     * Runs off the main thread to reconcile the cache entries of this playlist with files on disk
     * and with the playback state. It returns whether any entry changed, and onPostExecute redraws
     * the rows when it did and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio432815 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is a Boolean; cancelled runs never redraw.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Reads the activity's playlist and services from the background thread, checking
         * isCancelled on each row so onStop can end the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage also counts, since only the file's existence is checked.
                boolean mediaReady = (Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean autoCacheEnabled = AutoCacheSettings.isAutoCacheEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.none() stands in for its
                    // current item, so no row of this list is treated as playing.
                    AudioItem audioItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;

                            // Urls are normalized and compared ignoring case; a null url on either
                            // side means the row is not the playing track.
                            boolean areSameUrls = (audioItem != null) && (item.url != null) && (audioItem.url != null);
                            if (areSameUrls) {
                                areSameUrls = (AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(audioItem.url)));
                            }

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A flagged entry whose file is gone, or whose storage is
                                // unavailable, loses its flag. An unflagged DOWNLOADED entry is
                                // flagged when its file exists, or reset to NONE when it does not,
                                // and that case always counts as a change.
                                if (cacheItem.flagged) {
                                    boolean verified = false;
                                    if (mediaReady) {
                                        verified = activity.cacheService != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(itemUrl)).exists());
                                    }
                                    if (!verified) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Checked only for unflagged entries, as the flagged branch
                                    // above is taken first.
                                    boolean verified = false;
                                    if (mediaReady) {
                                        verified = activity.cacheService != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(itemUrl)).exists());
                                    }
                                    if (verified) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.State.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.State status = cacheItem.state;
                                // With auto-cache on, entries still QUEUED are queued again, but
                                // only remote, non-live tracks.
                                if (autoCacheEnabled && (status == CacheItem.State.QUEUED)) {
                                    if (item.isRemote() && (!item.stream.isLive())) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.State.PLAYING) || (status == CacheItem.State.STREAMING)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if ((!playlistMatches) || (!areSameUrls)) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.State.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The playing track is marked STREAMING or PLAYING according to the
                            // service, or PAUSED when paused; a stopped service changes nothing
                            // here.
                            if (playlistMatches && areSameUrls) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.State status = (activity.audioService.isStreamingTrack()) ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                    activity.cacheService.setItemStatus(itemUrl, status);
                                    cacheUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.State.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.flagged) {
                                    boolean verified = false;
                                    if (mediaReady) {
                                        verified = (activity.cacheService != null) && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(itemUrl)).exists());
                                    }
                                    if (!verified) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean verified = false;
                                    if (mediaReady) {
                                        verified = activity.cacheService != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(itemUrl)).exists());
                                    }
                                    if (verified) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.State.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }
    }
}
