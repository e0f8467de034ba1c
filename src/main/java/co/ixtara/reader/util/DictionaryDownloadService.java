/*
 * Fetches the dictionary archive on an AsyncTask. startDownload reads the address from the
 * settings on the calling thread. download then streams the response into a temporary zip in the
 * cache folder, posting progress as it goes, hands that file to DictionaryDatabase.createDatabase
 * and deletes it afterwards. The done event is posted from onPostExecute, after the background
 * work has returned, and a missing address or any IOException ends as an install result of false.
 */
package co.ixtara.reader.util;

import android.content.Context;
import android.os.AsyncTask;

import co.ixtara.reader.database.DictionaryDatabase;
import co.ixtara.reader.events.DictionaryDownloadDoneEvent;
import co.ixtara.reader.events.DictionaryDownloadProgressEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the English dictionary archive (a zip holding dictionary.sqlite) from the address the
 * host set in ReaderSettingsManager, and installs it with DictionaryDatabase.createDatabase.
 * Progress is posted as DictionaryDownloadProgressEvent (0 to 100), the end as
 * DictionaryDownloadDoneEvent, whose success is false when nothing was installed.
 */
public class DictionaryDownloadService {

    private DictionaryDownloadService() {
    }

    public static void startDownload(Context context) {
        // The application context is kept so the running task holds no activity.
        final Context appContext = context.getApplicationContext();
        final String address = ReaderSettingsManager.getInstance(appContext).getDictionaryUrl();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return address != null && download(appContext, address);
            }

            @Override
            protected void onPostExecute(Boolean installed) {
                EventBus.getDefault().post(new DictionaryDownloadDoneEvent(installed));
            }
        }.execute();
    }

    private static boolean download(Context context, String address) {
        File archive = null;
        try {
            URLConnection con = new URL(address).openConnection();
            con.setConnectTimeout(5000);
            // getContentLength gives -1 when the server sends no length, and then the only
            // progress event posted is the first 0.
            long length = con.getContentLength();
            archive = File.createTempFile("dictionary", ".zip", context.getCacheDir());
            try (InputStream input = con.getInputStream(); OutputStream output = new FileOutputStream(archive)) {
                EventBus.getDefault().post(new DictionaryDownloadProgressEvent(0));
                byte[] buff = new byte[4096];
                long total = 0;
                int len;
                while ((len = input.read(buff)) != -1) {
                    output.write(buff, 0, len);
                    total += len;
                    if (length > 0) {
                        // Multiplying in long before dividing keeps precision and avoids int
                        // overflow: 2048 of 4096 bytes posts 50.
                        EventBus.getDefault().post(new DictionaryDownloadProgressEvent((int) (total * 100 / length)));
                    }
                }
            }
            return DictionaryDatabase.createDatabase(context, archive);
        } catch (IOException e) {
            return false;
        } finally {
            // Runs after createDatabase or after a failure, so the zip never stays in the cache;
            // the null check covers a failure that happens before createTempFile.
            if (archive != null) {
                archive.delete();
            }
        }
    }
}
