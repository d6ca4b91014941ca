/*
 * Tests the Audio432815 screen under Robolectric: its toolbar menu, setting a track as ringtone,
 * notification or alarm from the long-press menu, error toasts, list position across instances,
 * the Glide module, the media-button receiver and its custom views. Helpers launch the screen and
 * pump both the host and the main looper so that pending work settles. saveList writes the
 * playlist file before launch so that the screen loads it. The sound-setting tests change the
 * write-settings mode, phone type, storage permission and external storage state to drive each
 * branch. They check the outcome in RingtoneManager's defaults and the MediaStore.
 */
package com.evretec.smoke.detector.sounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prefix for the SetRingtoneService broadcast names.
     */
    private static final String RS = "com.evretec.smoke.detector.sounds.SetRingtoneService.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Storage counts as mounted by default; one test switches it to removed and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Audio432815 launch() {
        // Idles after setup so the options menu and list layout exist before the test reads them.
        Audio432815 activity = Robolectric.buildActivity(Audio432815.class).setup().get();
        idle();
        return activity;
    }

    /** Pumps the host and lets a frame pass, so menus and layouts are done. */
    private void idle() {
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Pumping again after the frame also covers work that the frame itself posted.
        host.pump();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** Waits for the saved list's n rows and its saving again, so no work is left behind. */
    private void loaded(Audio432815 activity, int n) {
        // The stored status must reach SAVED as well as the row count being n, because the screen
        // saves the list again after loading it.
        host.await(() -> (list(activity).getAdapter() != null) && (list(activity).getAdapter().getItemCount() == n)
                && (Audio432815_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED));
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Saves the screen's playlist file with one item per type ("asset" or "live"). */
    private void saveList(String... types) throws Exception {
        int n = types.length;
        String[] files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            // "live" items get a remote URL and the others a bundled wav; the titles also serve as
            // descriptions.
            files[i] = "live".equals(types[i]) ? "http://127.0.0.1:9/live" : "fire_alarm.wav";
            titles[i] = "Sound " + i;
        }
        Playlist playlist = new Playlist.Expander("Audio432815/playlist_0", 1)
                .processData(files, titles, titles, types).build();
        // Saved under the screen's file name, so the next launch loads this list.
        new Playlist.Loader(playlist).save(host.app, "Audio432815_playlist.json");
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app-op for this app; MODE_ERRORED makes the screen see the
        // permission as refused.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row, clicks entry `click` of the context menu that opens and returns its titles. */
    private List<String> longPress(Activity activity, int row, int click) {
        // getChildAt counts attached rows, which match adapter positions only while the list is
        // scrolled to the top, as it is here.
        list(activity).getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        shadowOf(menu).clickOnItem(click);
        idle();
        return titles;
    }

    private void answerConfirm(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private String contextItem(Activity activity, int group, int position) {
        // Calls the handler directly without opening a menu. In these tests the group picks the
        // kind of sound (1 ringtone, 2 notification) and the item id picks the row, as the
        // expected toasts show.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertNothingSet() {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            // No SetRingtoneService start may be queued, and none of the three defaults may be
            // set.
            assertFalse(intent.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
        for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void optionsMenuStopsGoesToTrackSetsRepeatAndShowsRefreshForSavedList() throws Exception {
        Audio432815 activity = launch();
        Menu menu = menu(activity);
        // With no saved list, share and refresh are absent and repeat-off is checked.
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        SoundboardService service = host.service(SoundboardService.class);
        menu.performIdentifierAction(R.id.stop, 0);
        // peek leaves the stop intent queued.
        Intent stop = shadowOf(host.app).peekNextStartedService();
        assertEquals(service.getStopAction(), stop.getAction());
        assertEquals(SoundboardService.class.getName(), stop.getComponent().getClassName());
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            menu(activity).performIdentifierAction(ids[i], 0);
            // Relies on the enum's declared order: single (i = 0) expects values()[1], all expects
            // values()[2], and off (i = 2) expects values()[0].
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
            // Rebuilds the menu so its checked states reflect the new mode.
            activity.invalidateOptionsMenu();
            idle();
            for (int id : ids) {
                assertEquals(id == ids[i], menu(activity).findItem(id).isChecked());
            }
        }

        saveList("asset");
        Audio432815 saved = launch();
        loaded(saved, 1);
        menu = menu(saved);
        assertNotNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.share));
    }

    @Test
    public void longPressSetsSoundAsNotificationThroughSettingsAndPermission() throws Exception {
        // Write-settings is refused and a rationale is to be shown, so the flow runs: settings
        // dialog, settings screen, rationale dialog, permission request.
        setCanWrite(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RS + "RINGTONE_SET");
        filter.addAction(RS + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction() + intent.getExtras());
            }
        }, filter);
        Audio432815 activity = launch();

        // Row 1's menu lists all three kinds; entry 1 is the notification sound.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound)), longPress(activity, 1, 1));
        // Accepting the settings dialog opens the system write-settings screen for this package
        // with request code 50.
        answerConfirm(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // Allowed before the result returns, so the screen finds the permission granted when it
        // checks again.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        // This confirm is the storage rationale; accepting it requests the permission with code 2.
        answerConfirm(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
        host.await(() -> !results.isEmpty());

        // The success broadcast carries no extras, so getExtras() concatenates as "null".
        assertEquals(RS + "RINGTONE_SETnull", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        // Only the notification default is set. Its MediaStore entry lies under Notifications/, is
        // flagged as a notification and not a ringtone, and holds the bytes of the bundled asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION);
        try (Cursor entry = host.app.getContentResolver().query(sound, new String[] {MediaColumns.DATA,
                MediaColumns.RELATIVE_PATH, Audio.AudioColumns.IS_NOTIFICATION, Audio.AudioColumns.IS_RINGTONE},
                null, null, null);
             InputStream asset = host.app.getAssets().open("low_battery_chirp.wav")) {
            assertTrue(entry.moveToFirst());
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", entry.getString(1));
            assertEquals(1, entry.getInt(2));
            assertEquals(0, entry.getInt(3));
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(entry.getString(0)).toPath()));
        }
    }

    @Test
    public void setSoundBranchesForPhoneServiceDeclinedSettingsPermissionAndRepeatedSound() {
        // With no phone radio the ringtone entry is dropped, so entry 1 is the alarm sound.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        setCanWrite(false);
        Audio432815 activity = launch();

        // No phone service: no ringtone entry. Declining the settings dialog drops the request.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound)), longPress(activity, 2, 1));
        answerConfirm(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        setCanWrite(true);
        // A later settings result does not lead to a permission request, because declining dropped
        // the pending request.
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Without a rationale the permission is asked at once; a denial sets nothing.
        longPress(activity, 2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request codes differ by kind in these tests: 2 for a notification, 3 for an alarm.
        assertEquals(3, request.requestCode);
        // -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1});
        idle();
        assertNothingSet();

        // Granted: set at once. Setting the same sound again replaces its entry.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        longPress(activity, 2, 1);
        // Waits because the sound is set asynchronously by the service.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM) != null);
        Uri first = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM);
        longPress(activity, 2, 1);
        // Setting the same sound again gives a new URI, and only one Alarms/ entry remains.
        host.await(() -> !first.equals(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM)));
        try (Cursor alarms = host.app.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaColumns.RELATIVE_PATH + "='Alarms/'", null, null)) {
            assertEquals(1, alarms.getCount());
        }
    }

    @Test
    public void setSoundErrorsShowTheirToastAndSetNothing() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 0 is a live stream and row 1 an asset.
        saveList("live", "asset");
        Audio432815 activity = Robolectric.buildActivity(Audio432815.class).setup().get();
        String notification = activity.getString(R.string.notification_sound);

        // The saved list is still loading.
        assertEquals(activity.getString(R.string.error_no_playlist), contextItem(activity, 2, 1));
        loaded(activity, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, notification), contextItem(activity, 2, 0));
        // Position 2 is past the list's two rows.
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), contextItem(activity, 2, 2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, notification),
                contextItem(activity, 2, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), contextItem(activity, 1, 1));

        // Five toasts, one for each contextItem call.
        assertEquals(5, ShadowToast.shownToastCount());
        // Lets any started work run before checking that nothing was set.
        host.pump();
        assertNothingSet();
    }

    @Test
    public void listPositionIsSavedOnPauseAndRestoredWhenShownAgain() throws Exception {
        // Forty rows, so the list can scroll down to position 12.
        String[] types = new String[40];
        Arrays.fill(types, "asset");
        saveList(types);
        ActivityController<Audio432815> first = Robolectric.buildActivity(Audio432815.class).setup();
        loaded(first.get(), 40);
        ((LinearLayoutManager) list(first.get()).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        idle();
        first.pause();
        // onPause stores the first visible index under "listIndex" in the activity's own
        // preferences.
        assertEquals(12, first.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        first.stop().destroy();
        idle();

        // A new instance restores that position once its list has loaded.
        Audio432815 again = Robolectric.buildActivity(Audio432815.class).setup().get();
        loaded(again, 40);
        idle();
        assertEquals(12, ((LinearLayoutManager) list(again).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void glideFindsTheManifestModuleAndDecodesArgb8888() throws Exception {
        Audio432815 activity = launch();
        // The first module declared in the manifest is GlideConfiguration.
        assertTrue(new ManifestParser(activity).parse().get(0) instanceof GlideConfiguration);
        // Glide 3.7 has no public getter for the decode format.
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                open(Glide.class.getDeclaredMethod("getDecodeFormat")).invoke(Glide.get(activity)));
    }

    @Test
    public void mediaButtonReachesManifestReceiverWhichTakesNoAction() {
        Audio432815 activity = launch();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName());
        assertEquals(SoundboardIntentReceiver.class.getName(),
                activity.getPackageManager().queryBroadcastReceivers(button, 0).get(0).activityInfo.name);
        assertTrue(shadowOf(host.app).getReceiversForIntent(button).get(0) instanceof SoundboardIntentReceiver);

        String[] result = new String[1];
        // Ordered broadcast with initial code 7 and data "untouched". The final receiver sees both
        // unchanged, so the manifest receiver set no result, and no service or activity was
        // started.
        activity.sendOrderedBroadcast(button, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode() + " " + getResultData();
            }
        }, null, 7, "untouched", null);
        idle();
        assertEquals("7 untouched", result[0]);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void layoutInflatesSlidingPanelAndRecyclerDropsAdapterWhenDetached() throws Exception {
        Audio432815 activity = launch();
        // SlidingPanel keeps its duration and animation private, with no getter.
        SlidingPanel panel = (SlidingPanel) activity.findViewById(R.id.track_title).getParent();
        // Inflated from the layout, the panel uses 300 ms for both its duration and its fade.
        assertEquals(300, open(SlidingPanel.class.getDeclaredField("duration")).get(panel));
        Animation fade = (Animation) open(SlidingPanel.class.getDeclaredField("fadeAnimation")).get(panel);
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(300, fade.getDuration());
        // The animationDuration attribute overrides the duration, here to 750.
        SlidingPanel other = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build());
        assertEquals(750, open(SlidingPanel.class.getDeclaredField("duration")).get(other));

        RecyclerView recycler = list(activity);
        assertTrue(recycler instanceof DetachingRecyclerView);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        // While attached, the adapter has observers. Removing the view from its parent clears its
        // adapter and unregisters them.
        assertTrue(adapter.hasObservers());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    /**
     * Makes a private member accessible and returns it, so reflection calls can chain.
     */
    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}
