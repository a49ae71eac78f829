package com.draratia.iveco.easyguide.Service.Manuals;

import android.content.Context;

import java.io.File;

/**
 * Where manuals live on the device: each downloaded zip in one folder until it is unpacked, each
 * manual in a folder of its own.
 */
public class FileManager {

    public static File zipFolder(Context context) {
        return new File(context.getFilesDir(), "zips");
    }

    /** The manual's folder, ending with "/" as the reader joins file names to it. */
    public static String manualFolder(Context context, String manualId) {
        return new File(new File(context.getFilesDir(), "manuals"), manualId).getPath() + "/";
    }

    public static void deleteZip(Context context, String fileName) {
        new File(zipFolder(context), fileName).delete();
    }
}
