/*
 * File helpers for the SDK's data on disk. It provides two working directories under the app's
 * private files dir, zips single files, deletes files and trees, checks file age against the
 * configured maximum and formats file sizes. The directory getters build their File once from the
 * core's Context, and on each call they re-create the folder if it has gone missing.
 */
package com.dalnorex.clicktalesdk.utils;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.session.SessionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    private static File recorderDir;
    private static File bulksDir;

    /**
     * Gets the directory of the recordings
     * @return the directory of the recordings.
     */
    public static File getRecorderDir() {
        // The path is resolved once and cached, but the directory check below runs on every call,
        // so a deleted folder is rebuilt. A mkdirs failure is only logged, and the File is still
        // returned.
        if (recorderDir == null) {
            recorderDir = new File(DalnorexCore.getInstance().getContext().getFilesDir(), "CT/records");
        }
        if(!recorderDir.isDirectory()) {
            if(!recorderDir.mkdirs()) Logger.error("Failed to create recorder directory");
        }
        return recorderDir;
    }

    public static File getBulksDir() {
        if (bulksDir == null) {
            bulksDir = new File(DalnorexCore.getInstance().getContext().getFilesDir(), "CT/bulks");
        }
        if(!bulksDir.isDirectory()) {
            if(!bulksDir.mkdirs()) Logger.error("Failed to create bulks directory");
        }
        return bulksDir;
    }





    /**
     * Zips a file and returns its path.
     *
     * @param file the file to be zipped.
     * @return the zipped file's path.
     * @throws IOException when failing to zip the file.
     */
    public static String zipFile(File file, File outputDir) throws IOException {
        String zipFileName = DeviceInfo.generateId() + ".zip";
        File zipFile = new File(outputDir, zipFileName);

        FileOutputStream dest = new FileOutputStream(zipFile);
        byte[] data = new byte[1048576];
        // Copies the source in 1 MiB chunks into one entry named after the file. The
        // try-with-resources closes the zip stream, which finishes the archive, before the path is
        // returned.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
             BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file))) {
            ZipEntry entry = new ZipEntry(file.getName());

            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, 1048576)) != -1) {
                out.write(data, 0, count);
            }
        }

        return zipFile.getAbsolutePath();
    }

    /**
     * Only plain files are removed. A directory or a missing path is left alone, and the result of
     * delete() is ignored.
     */
    public static void deleteFile(File file) {
        if (file.isFile()) {
            file.delete();
        }
    }

    public static void deleteFile(String file) {
        File f = new File(file);
        deleteFile(f);
    }

    /**
     * Deletes children depth-first, so each directory is already empty when its own delete() runs.
     * A plain file path is simply deleted.
     */
    public static void deleteRecursively(String filePath) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child.getAbsolutePath());
            }
        }
        file.delete();
    }



    public static boolean isExpired(File file) {
        // Age in whole hours, truncated. A file modified 150 minutes ago gives 2, so with a
        // maximum of 2 it is not yet expired; at 180 minutes it gives 3 and is expired.
        long delta = (System.currentTimeMillis() - file.lastModified()) / 1000 / 3600;
        // The configuration service must be registered as a SessionManager for this cast to
        // succeed.
        SessionManager sessionManager = (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
        long maxAgeHours = sessionManager.getMaxFileAgeHours();
        // The file counts as expired when its age in hours is strictly greater than the configured
        // maximum age.
        return maxAgeHours < delta;
    }

    public static String formatFileSize(File file) {

        String ret = null;
        // Sizes are whole KiB, truncated, so files under 1024 bytes show as 0 Kb. From 1024 KiB
        // up, the size splits into Mb and leftover Kb: 1,572,864 bytes gives 1536 KiB, shown as 1
        // Mb 512 Kb.
        long totalSize = file.length() / 1024;
        long mbSize = 0;
        if (totalSize >= 1024) {
            mbSize = totalSize / 1024;
            long kbSize = totalSize % 1024;
            ret = mbSize + " Mb " + kbSize + " Kb";
        } else {
            ret = totalSize + " Kb";
        }
        return ret;
    }


}
