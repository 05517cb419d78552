package com.dalnorex.clicktalesdk.api;

import com.dalnorex.clicktalesdk.events.EventType;

/**
 * The backend's addresses, all built from one base address.
 */
public class Urls {

    /**
     * Not final, so the backend can be replaced at run time, like Defaults.environment.
     */
    public static String baseUrl = "http://localhost:8080";

    public static String endpointUrl(RequestFactory.Endpoint endpoint) {
        switch (endpoint) {
            case CONFIG:
                return baseUrl + "/config";
            case SESSION_ID:
                return baseUrl + "/session/id";
            case CREATE_SESSION:
                return baseUrl + "/session";
            case DEVICE_ID:
                return baseUrl + "/device/id";
            case UPLOAD_BULK:
                return baseUrl + "/upload/bulk";
            default:
                return baseUrl + "/upload/video";
        }
    }

    public static String dashboardUrl(String sessionId) {
        return baseUrl + "/dashboard/session/" + sessionId;
    }

    public static String trackUrl(EventType type) {
        // The path is the enum name in lower case, using the default locale.
        return baseUrl + "/track/" + type.name().toLowerCase();
    }
}
