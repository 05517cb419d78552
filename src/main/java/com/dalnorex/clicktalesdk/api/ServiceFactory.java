package com.dalnorex.clicktalesdk.api;

import com.dalnorex.clicktalesdk.capture.ScreenRecorder;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.events.EventModule;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.video.VideoUploader;

/**
 * Creates the worker behind each service type.
 */
public class ServiceFactory {

    public enum ServiceType {
        CONFIGURATION,
        RECORDER,
        EVENTS,
        VIDEO
    }

    /**
     * Called once per type by ComponentRegistry. VIDEO falls to default, so any type not listed
     * also gets a VideoUploader.
     */
    public static BaseWorker create(ServiceType type) {
        switch (type) {
            case CONFIGURATION:
                return new SessionManager();
            case RECORDER:
                return new ScreenRecorder();
            case EVENTS:
                return new EventModule();
            default:
                return new VideoUploader();
        }
    }
}
