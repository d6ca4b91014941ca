package com.evretec.smoke.detector.sounds;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the default ringtone, notification sound or alarm. The sound (a bundled asset, or
 * a remote file read from its URL) is copied to the shared Ringtones, Notifications or Alarms
 * folder, added to the MediaStore as that kind of sound and set as the default with
 * RingtoneManager. From Android 10 the shared folder is written through a MediaStore entry
 * rather than a file path. The outcome is a local broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.evretec.smoke.detector.sounds.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evretec.smoke.detector.sounds.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evretec.smoke.detector.sounds.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.evretec.smoke.detector.sounds.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.evretec.smoke.detector.sounds.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.evretec.smoke.detector.sounds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? insertSound(audioItem, folder, type)
                    : addToMediaStore(copySound(audioItem, folder, type), audioItem.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (IOException | SecurityException | IllegalArgumentException e) {
            // SecurityException: no permission to write shared storage or system settings.
            // IllegalArgumentException: the MediaStore refused the entry (its type or folder).
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_sound_failed, e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the sound, under its own file name, into the shared folder for the type. An asset is
     * read from folder/url, or from url alone when the folder is empty.
     */
    private File copySound(AudioItem audioItem, String folder, int type) throws IOException {
        String source = sourceOf(audioItem, folder);
        String fileName = fileNameOf(source);

        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(directory.getPath());
        }
        File file = new File(directory, fileName);

        InputStream in = audioItem.isAsset() ? getAssets().open(source) : new URL(source).openStream();
        try {
            write(in, new FileOutputStream(file));
        }
        finally {
            in.close();
        }
        return file;
    }

    private static String sourceOf(AudioItem audioItem, String folder) {
        String source = audioItem.url;
        if (audioItem.isAsset() && (folder != null) && (folder.length() > 0)) {
            source = folder + "/" + source;
        }
        return source;
    }

    private String fileNameOf(String source) throws IOException {
        String fileName = Uri.parse(source).getLastPathSegment();
        if (fileName == null) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        return fileName;
    }

    /**
     * Copies in to out and closes out; the caller closes in.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Adds the file to the MediaStore as a sound of the type and returns its content URI. An
     * earlier entry for the same path (the same sound set before) is replaced.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(file.getName(), title, type);
        values.put(MediaStore.MediaColumns.DATA, path);

        Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(tableUri, values);
        if (uri == null) {
            throw new IOException(path);
        }
        return uri;
    }

    /**
     * From Android 10: adds an entry of the type in its shared folder (RELATIVE_PATH) and writes the
     * sound into it. The sound is opened first, so a source that cannot be read leaves no entry. An
     * earlier entry of the same name there (the same sound set before) is replaced.
     */
    private Uri insertSound(AudioItem audioItem, String folder, int type) throws IOException {
        String source = sourceOf(audioItem, folder);
        String name = fileNameOf(source);
        String relativePath = directoryFor(type) + "/";
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        InputStream in = audioItem.isAsset() ? getAssets().open(source) : new URL(source).openStream();
        try {
            Cursor earlier = getContentResolver().query(tableUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{relativePath, name}, null);
            if (earlier != null) {
                while (earlier.moveToNext()) {
                    getContentResolver().delete(ContentUris.withAppendedId(tableUri, earlier.getLong(0)), null, null);
                }
                earlier.close();
            }
            ContentValues values = soundValues(name, audioItem.title, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = getContentResolver().insert(tableUri, values);
            if (uri == null) {
                throw new IOException(relativePath + name);
            }
            write(in, getContentResolver().openOutputStream(uri));
            return uri;
        }
        finally {
            in.close();
        }
    }

    private static ContentValues soundValues(String name, String title, int type) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }
}
