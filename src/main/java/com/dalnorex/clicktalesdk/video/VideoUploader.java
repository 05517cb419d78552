package com.dalnorex.clicktalesdk.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dalnorex.clicktalesdk.CTService;
import com.dalnorex.clicktalesdk.CTWifiReceiver;
import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.api.ServiceFactory.ServiceType;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.media.encoder.legacy.BitmapVideoEncoder;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.utils.FileUtils;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoUploader extends BaseWorker {


    /**
     * time in minutes to retry
     */
    private int retryMinutes = 0;
    /**
     * Guards that only one file is in flight at a time. It is set before a send and cleared by
     * every result callback.
     */
    private AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Queue of .mp4 files found by the last startUpload scan. The head is the file being sent. It
     * is null until the first allowed startUpload.
     */
    private LinkedList<File> pendingFiles;

    /**
     * this class does the heavy lifting for the video functionality
     */
    public VideoUploader() {
        super(ServiceType.VIDEO);
    }

    protected VideoUploadListener getListener() {
        return (VideoUploadListener) getHandler();
    }

    protected VideoUploadListener createListener() {
        return new VideoUploadListener(this);
    }

    @Override
    protected ArrayList<Observer> getListeners() {
        return getObservers();
    }


    /**
     * initiate the upload process
     *
     * @param attempt the number of the previous upload attempt
     */
    public void startUpload(int attempt) {
        // When upload is not allowed, no files are scanned. The Wi-Fi receiver is enabled instead,
        // so a later network change can restart the process.
        if (((SessionManager) ComponentRegistry.getInstance().getService(ServiceType.CONFIGURATION)).isNetworkAllowed()) {
            DalnorexCore.getInstance().logMessage("Uploading");
            // The queue is rebuilt from the cache folder on every call. Files dropped from the
            // queue after a failed or refused send but still on disk are picked up again here.
            pendingFiles = new LinkedList<>();
            File[] files = FileUtils.getRecorderDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".mp4")) {
                        // Invalid .mp4 files are removed from disk rather than queued.
                        if (FileUtils.isExpired(f)) {
                            FileUtils.deleteFile(f.getAbsolutePath());
                        } else {
                            pendingFiles.add(f);
                        }
                    }
                }
            }


            // Sets the delay for the next retry. For example, startUpload(0) gives 1, which
            // schedules a retry after 60000 ms if this round fails. Retries stop once the value
            // reaches 10.
            this.retryMinutes = attempt + 1;
            uploadNext();
        } else {
            CTWifiReceiver.setEnabled(DalnorexCore.getInstance().getContext(), true);
        }

    }

    private void uploadNext() {
        // A second call while a send is running does nothing. The running send's callback
        // continues the queue.
        if (uploading.get()) return;
        if (pendingFiles == null || pendingFiles.isEmpty()) {
            return;
        }
        // peek leaves the file at the head. A file that no longer exists is dropped from the
        // queue and the next one is tried.
        File next = pendingFiles.peek();
        if (next != null && next.exists()) {
            uploading.set(true);
            Logger.info("Uploading " + next.getName());
            uploadFile(next);
        } else {
            pendingFiles.poll();
            uploadNext();
        }


    }


    /**
     * upload the video file
     *
     * @param file mp4 file
     */
    public void uploadFile(File file) {
        Logger.info("Video file size is: " + FileUtils.formatFileSize(file));
        // The result comes back asynchronously through onUploadSuccess, onUploadError,
        // onWrongNetwork or onConnectivityError.
        getListener().sendVideo(file);
    }

    /**
     * callback from the upload listener signifying the video file has been uploaded successfully.
     *
     * @param file uploaded file
     */
    public void onUploadSuccess(File file) {
        Logger.info("File " + file.getName() + " successfully uploaded");
        // Clears the flag before uploadNext below, which would otherwise return immediately.
        uploading.set(false);

        if (pendingFiles == null) {
            return;
        }

        pendingFiles.remove(file);
        // Only a successful upload deletes the file right away.
        FileUtils.deleteFile(file);
        uploadNext();
    }

    /**
     * callback from the upload listener signifying the video file has not been uploaded because the current WIFI state is not desirable
     *
     * @param file uploaded file
     */
    public void onWrongNetwork(File file) {
        Logger.error("Wrong network state when trying to upload file " + file.getName());
        uploading.set(false);
        if (pendingFiles == null) {
            return;
        }
        // The file leaves the queue but stays on disk, so a later startUpload scan queues it
        // again. No retry is scheduled.
        pendingFiles.remove(file);

        uploadNext();
    }

    /**
     * callback from the upload listener signifying an error occurred during video file upload process
     *
     * @param file file to upload
     */
    public void onUploadError(File file) {
        // Read before uploadNext, whose failures in this round may reset the counter.
        int attempt = retryMinutes;
        Logger.error("Upload error : " + file.getName() + " Attempt: " + retryMinutes + " From: " + 10);
        uploading.set(false);
        if (pendingFiles == null) {
            return;
        }
        // The file is dropped from the queue but kept on disk until retries run out. The remaining
        // files are still tried before the retry is scheduled.
        pendingFiles.remove(file);

        uploadNext();

        // Retry delays grow by one minute per round: retryMinutes 3 means 180000 ms. At 10, the
        // failing file is deleted and the counter resets.
        if (attempt < 10) {
            Logger.info("Scheduling retry in: " + retryMinutes + " minutes");
            CTService.scheduleRetry(retryMinutes * 60 * 1000, retryMinutes);
        } else {
            Logger.error("Video file: " + file.getName() + " upload failed permanently, deleting file");
            FileUtils.deleteFile(file);
            retryMinutes = 0;
        }
    }

    /**
     * callback from the upload listener signifying there is no connectivity
     */
    public void onConnectivityError() {
        Logger.error("Connectivity error");
        uploading.set(false);
        // The queue is not advanced here, because no file could be sent without a connection. The
        // retry reschedules the whole scan.
        if (retryMinutes < 10) {
            Logger.info("Scheduling retry in: " + retryMinutes + " minutes");
            CTService.scheduleRetry(retryMinutes * 60 * 1000, retryMinutes);
        } else {
            retryMinutes = 0;
        }
    }

    /**
     * find session folders and convert them to videos
     */
    public void encodeSessions() {
        File cacheFolder = FileUtils.getRecorderDir();
        File[] files = cacheFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                // Each subfolder in the cache is treated as one session of frame images. The
                // folder name becomes the .mp4 name.
                if (f.isDirectory()) {
                    encodeSession(f);
                }
            }
        }
    }


    /**
     * encode a directory holding frame images to a single video file
     *
     * @param sessionFolder The session's folder
     */
    private void encodeSession(File sessionFolder) {
        String sessionId = sessionFolder.getName();
        File destination = new File(FileUtils.getRecorderDir(), sessionId + ".mp4");
        SessionManager sessionManager = ((SessionManager) ComponentRegistry.getInstance().getService(ServiceType.CONFIGURATION));
        int screenRate = sessionManager.getRecordingFps();
        File[] screens = sessionFolder.listFiles();
        // Capture order is the counter after the last '_' (Activity_12.jpg), not the listing order.
        Arrays.sort(screens, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(frameNumber(a), frameNumber(b));
            }
        });
        // API 19 and above uses VideoEncoder. Older versions use BitmapVideoEncoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //try native encoder
            Logger.info("Starting to encode session " + sessionId);
            DalnorexCore.getInstance().logMessage("Encoding");
            long time = System.currentTimeMillis();
            VideoEncoder encoder = new VideoEncoder();
            try {
                encoder.encodeFrames(screens, screenRate, destination);

            } catch (Exception e) {
                Logger.error("Encoding process has encountered a problem: " + e.getMessage());
            } finally {
                long finished = System.currentTimeMillis();
                Logger.info("native encoder: encoded " + screens.length + " frames in: " + (finished-time) + " milliseconds. average " + (screens.length > 0 ? (finished-time)/screens.length : 0) +" per frame");
                // The frame folder is removed even when encoding failed, so those frames are not
                // encoded again.
                FileUtils.deleteRecursively(sessionFolder.getAbsolutePath());
            }
            return;

        } else {
            Logger.info("Starting to encode session " + sessionId);
            DalnorexCore.getInstance().logMessage("Encoding");
            BitmapVideoEncoder encoder;
            try {
                encoder = BitmapVideoEncoder.create(destination, screenRate);
            } catch (IOException e) {
                Logger.error("Exception creating encoder: " + e.getMessage());
                e.printStackTrace();
                // Returning here leaves the frame folder in place, so a later encodeSessions call
                // tries this session again.
                return;
            }
            for (File screen : screens) {

                // decodeFile can return null for an unreadable image. Any resulting exception is
                // caught per frame, and the remaining frames are still encoded.
                Bitmap bitmap = BitmapFactory.decodeFile(screen.getAbsolutePath());

                try {
                    encoder.encodeFrame(bitmap);
                } catch (Exception e) {
                    Logger.error("Exception encoding screen: " + screen.getName());
                    e.printStackTrace();
                } finally {
                    if (bitmap != null) {
                        // Each bitmap is recycled right after encoding, so only one decoded frame
                        // is held in memory at a time.
                        bitmap.recycle();
                    }
                }
            }


            try {
                encoder.finish();
                Logger.info("Finished encoding session " + sessionId);

            } catch (Exception e) {
                Logger.error("Encoding process has encountered a problem while finishing");
                e.printStackTrace();

            } finally {
                // The folder is deleted whether or not finish succeeded.
                FileUtils.deleteRecursively(sessionFolder.getAbsolutePath());
            }
        }


    }

    private static int frameNumber(File screen) {
        String name = screen.getName();
        return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')));
    }

    @Override
    protected CaptureHandler createHandler() {
        return createListener();
    }
}
