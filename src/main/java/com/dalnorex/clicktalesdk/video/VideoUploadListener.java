/*
 * Sends a video file through the request dispatcher after checking connectivity and network
 * permission, then passes the upload outcome back to the owning VideoUploader. The raw success and
 * failure callbacks cast dataObject back to File, so the uploader learns which file finished. Both
 * return early when isActive is false, and onError does nothing.
 */
package com.dalnorex.clicktalesdk.video;

import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.api.ServiceFactory.ServiceType;
import com.dalnorex.clicktalesdk.network.RequestDispatcher;
import com.dalnorex.clicktalesdk.network.UploadRequest;
import com.dalnorex.clicktalesdk.network.response.RecordedValue;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * sends video files for upload and reports the results to the video uploader
 */
public class VideoUploadListener extends CaptureHandler {


    /**
     * creates the listener for the given video uploader
     *
     * @param worker video uploader
     */
    protected VideoUploadListener(BaseWorker worker) {
        super(worker);

    }


    /**
     * reference to the videoUploader object
     *
     * @return videoUploader handler
     */
    protected VideoUploader getUploader() {
        // The cast assumes the worker given to the constructor is a VideoUploader; any other
        // BaseWorker throws ClassCastException here.
        return (VideoUploader) getWorker();
    }

    @Override
    public <T> void onSuccess(ServiceType service, RequestFactory.Endpoint endpoint, T response, Object dataObject) {
        if (!isActive()) return;
        switch (endpoint) {
            // Upload results are handled in onRawSuccess and onRawFailure. Nothing is done here.
            case UPLOAD_VIDEO:
                break;
        }
    }

    @Override
    public void onError(ServiceType service, RequestFactory.Endpoint endpoint, RecordedValue response, Object dataObject) {
        //not in use
    }

    @Override
    public void onRawSuccess(ServiceType service, RequestFactory.Endpoint endpoint, int responseCode, byte[] responseBody, Object dataObject) {
        if (!isActive()) return;
        switch (endpoint) {
            case UPLOAD_VIDEO:
                // The uploader then deletes this file, drops it from its queue and starts the next
                // one.
                getUploader().onUploadSuccess((File) dataObject);
                break;
        }
    }

    @Override
    public void onRawFailure(ServiceType service, RequestFactory.Endpoint endpoint, int responseCode, byte[] responseBody, Throwable exceptionCause, Object dataObject) {
        if (!isActive()) return;

        switch (endpoint) {
            case UPLOAD_VIDEO:
                // The response code is only logged; every failure is handled the same way.
                Logger.info("upload fail with code: " + responseCode);
                getUploader().onUploadError((File) dataObject);
                break;
        }


    }


    /**
     * upload the video file
     *
     * @param videoFile .mp4 file to upload
     */
    public void sendVideo(File videoFile) {
        // There are three outcomes, checked in this order: no connection calls onConnectivityError
        // with no file, a disallowed network calls onWrongNetwork, and otherwise the request is
        // dispatched.
        if (isConnected()) {

            // The service registered under CONFIGURATION is cast to SessionManager.
            if (((SessionManager) ComponentRegistry.getInstance().getService(ServiceType.CONFIGURATION)).isNetworkAllowed()) {
                UploadRequest uploadRequest = RequestFactory.uploadVideoRequest(ServiceType.VIDEO, videoFile
                );
                try {
                    RequestDispatcher.getInstance().uploadFile(uploadRequest);
                } catch (FileNotFoundException e) {
                    Logger.error("video file not found: " + videoFile.getAbsolutePath());
                    // A missing file is reported as an upload error before sendVideo returns, so
                    // the uploader's retry scheduling runs within this call.
                    getUploader().onUploadError(videoFile);
                }
            } else {
                getUploader().onWrongNetwork(videoFile);
            }
        } else {
            getUploader().onConnectivityError();
        }
    }


}
