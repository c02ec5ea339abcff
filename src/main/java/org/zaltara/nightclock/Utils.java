package org.zaltara.nightclock;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the receivers and the service: the event log, stopping
 * the alarm sound, clearing snoozes and resolving tone files.
 */
public class Utils {

    public static final String LOG_FILE_NAME = "nightclock.log";
    private static final String TAG = "NightClock";

    /**
     * Appends a time-stamped line to the app's log file in its files folder, and to logcat.
     */
    public static void writeLogEntry(Context context, String message) {
        Log.i(TAG, message);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true)) {
            writer.write(stamp + " " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Log entry not written", e);
        }
    }

    /**
     * Writes the stack trace of an uncaught exception to the log, then hands the exception on to
     * the handler that was installed before. A second call keeps the handler already in place.
     */
    public static void setUpStackTracing(Activity activity, String appName) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof StackTraceHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new StackTraceHandler(activity.getApplicationContext(), appName, previous));
        }
    }

    private static class StackTraceHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final String appName;
        private final Thread.UncaughtExceptionHandler previous;

        StackTraceHandler(Context context, String appName, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.appName = appName;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            writeLogEntry(context, appName + " crashed in thread " + thread.getName() + ": " + trace);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Stops the player if it is playing and the vibrator if one is given, and puts the music
     * stream back to initialVolume. Callers release the player themselves.
     */
    public static void stopPlayingAlarmSound(Context context, AudioManager audioManager, MediaPlayer player,
                                             Integer initialVolume, Vibrator vibrator) {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (audioManager != null && initialVolume != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
        }
    }

    public static void clearSnoozeAlarm(Context context, AlarmModel alarm) {
        if (alarm != null) {
            clearSnooze(context, alarm.getId());
        }
    }

    public static void clearAllSnoozeAlarms(Context context) {
        if (NightClock.snoozeHandlers != null) {
            for (Long id : new ArrayList<>(NightClock.snoozeHandlers.keySet())) {
                clearSnooze(context, id);
            }
        }
    }

    /**
     * Drops one alarm's pending snooze: its entries in NightClock's maps, its system alarm and its
     * notification, which AlarmScreen posts under the alarm id. Every snooze shares one system
     * alarm, so it is cancelled only when this alarm has a snooze.
     */
    private static void clearSnooze(Context context, long id) {
        if (NightClock.snoozeHandlers == null || !NightClock.snoozeHandlers.containsKey(id)) {
            return;
        }
        NightClock.snoozeHandlers.remove(id);
        NightClock.snoozeAlarmDates.remove(id);
        AlarmManagerHelper.cancelSnoozeAlarm(context, id);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) id);
    }

    /**
     * The file behind a tone: the DATA column of a content Uri, or the path of a file Uri or of a
     * plain path. Null when it can't be resolved or the file no longer exists.
     */
    public static String getRingtonePathFromContentUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            path = null;
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return (path != null && new File(path).exists()) ? path : null;
    }

    public static String getFilePath(Context context, Uri uri) {
        return getRingtonePathFromContentUri(context, uri);
    }

    /**
     * Copies source to target, making the target's folders. True on success.
     */
    public static boolean copyFile(File source, File target) {
        if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return source.exists();
        }
        File folder = target.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Copy of " + source + " failed", e);
            return false;
        }
    }

    /**
     * Colours a repeat-day label so that chosen and unchosen days are told apart.
     */
    public static void updateTextColor(TextView textView, boolean chosen) {
        textView.setTextColor(textView.getContext().getColor(chosen ? R.color.dayChosen : R.color.dayNotChosen));
    }
}
