/*
 * On a background thread, doInBackground streams each zip entry into destPath and records any
 * exception in error instead of throwing. onPostExecute then runs on the main thread: it deletes
 * the zip through FileManager using fileName and calls the callback's onError or onSuccess. The
 * error field is the only state passed between the two phases.
 */
package com.draratia.iveco.easyguide.Service.Manuals;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.draratia.iveco.easyguide.Service.Utility.CustomCallback;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of the zip at zipFilePath into destPath on a background thread. It then
 * deletes the zip and reports success, or the error that stopped the extraction.
 */
public class DecompressionManager extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String zipFilePath;
    private String destPath;
    private String fileName;
    private CustomCallback callback;
    private ProgressDialog progress;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the read sees the write.
     */
    private Exception error;

    public DecompressionManager(Context context, String zipFilePath, String destPath, String fileName, CustomCallback callback) {
        this.context = context;
        this.zipFilePath = zipFilePath;
        this.destPath = destPath;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            int BUFFER_SIZE = 16384;
            // Try-with-resources closes both streams even when an entry fails partway.
            try (FileInputStream fileInputStream = new FileInputStream(zipFilePath);
                 ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry.isDirectory()) {
                    zipEntry.getName();
                }

                // Ends when getNextEntry returns null after the last entry.
                while (zipEntry != null) {
                    if (!zipEntry.isDirectory()) {
                        String fileName = zipEntry.getName();
                        // destPath and the entry's own folder are created here, so an entry in a
                        // subfolder needs no earlier directory entry.
                        new File(destPath).mkdirs();
                        File newFile = new File(destPath + "/" + fileName);
                        // Skip entries whose name resolves outside the destination folder
                        if (newFile.getCanonicalPath().startsWith(new File(destPath).getCanonicalPath() + File.separator)) {
                            newFile.getParentFile().mkdirs();
                            newFile.createNewFile();
                            try (FileOutputStream fileOutput = new FileOutputStream(newFile)) {
                                int count;
                                byte[] buffer = new byte[BUFFER_SIZE];
                                // read returns -1 at the end of the current entry, so this copies
                                // just one entry.
                                while ((count = zipInputStream.read(buffer)) > 0) {
                                    fileOutput.write(buffer, 0, count);
                                }
                            }
                        }
                    } else {
                        File folder = new File(destPath + "/" + zipEntry.getName());
                        folder.mkdirs();
                    }
                    zipEntry = zipInputStream.getNextEntry();
                }
            } catch (IOException e) {
                // IOExceptions land here and other exceptions land in the outer catch; both set
                // error so onPostExecute reports the failure, and the tags show which catch fired.
                error = e;
                Crashes.trackError(e, new HashMap<String, String>() {{
                    put("error", "DecompressionManager doInBackground");
                }}, null);
            }
        } catch (Exception ex) {
            error = ex;
            Crashes.trackError(ex, new HashMap<String, String>() {{
                put("error", "DecompressionManager doInBackground 2");
            }}, null);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground; a failed extraction reports its error.
        FileManager.deleteZip(context, fileName);
        if (error != null) {
            // Passes the exception's message as is, which may be null for some exceptions.
            callback.onError(error.getMessage());
        } else {
            callback.onSuccess();
        }
    }
}
