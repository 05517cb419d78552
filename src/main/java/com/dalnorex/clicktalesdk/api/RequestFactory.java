package com.dalnorex.clicktalesdk.api;

import com.dalnorex.clicktalesdk.model.ApiModels;
import com.dalnorex.clicktalesdk.network.UploadRequest;
import com.dalnorex.clicktalesdk.network.request.NetworkRequest;
import com.dalnorex.clicktalesdk.session.SessionManager;

import java.io.File;

/**
 * Builds the backend requests; each carries the API key and app id given to start.
 */
public class RequestFactory {

    public enum Endpoint {
        CONFIG,
        SESSION_ID,
        CREATE_SESSION,
        DEVICE_ID,
        UPLOAD_BULK,
        UPLOAD_VIDEO
    }

    public static NetworkRequest configRequest(ServiceFactory.ServiceType type, ApiModels.ConfigRequest body) {
        // The reply is parsed as an array of config items.
        return request(type, Endpoint.CONFIG, body, ApiModels.ConfigItem[].class, null);
    }

    public static NetworkRequest createSessionRequest(ServiceFactory.ServiceType type, ApiModels.SessionRequest body) {
        return request(type, Endpoint.CREATE_SESSION, body, ApiModels.EmptyModel.class, null);
    }

    public static NetworkRequest deviceIdRequest(ServiceFactory.ServiceType type, SessionManager.DeviceIdCallback callback) {
        // No body, so this is sent as GET. The callback is the tag and comes back with the result.
        return request(type, Endpoint.DEVICE_ID, null, ApiModels.IdResponse.class, callback);
    }

    public static NetworkRequest sessionIdRequest(ServiceFactory.ServiceType type, SessionManager.SessionIdCallback callback) {
        return request(type, Endpoint.SESSION_ID, null, ApiModels.IdResponse.class, callback);
    }

    public static UploadRequest uploadBulkRequest(ServiceFactory.ServiceType type, File file) {
        // Sent as POST with the file as body and as tag.
        return new UploadRequest(type, Endpoint.UPLOAD_BULK, Urls.endpointUrl(Endpoint.UPLOAD_BULK), file,
                SessionManager.getApiKey(), SessionManager.getAppId());
    }

    public static UploadRequest uploadVideoRequest(ServiceFactory.ServiceType type, File file) {
        return new UploadRequest(type, Endpoint.UPLOAD_VIDEO, Urls.endpointUrl(Endpoint.UPLOAD_VIDEO), file,
                SessionManager.getApiKey(), SessionManager.getAppId());
    }

    /**
     * A null body makes the dispatcher send GET, and any body makes it send POST as JSON. The key
     * and app id are read now, so a request built before start carries whatever SessionManager
     * held then.
     */
    private static NetworkRequest request(ServiceFactory.ServiceType type, Endpoint endpoint, Object body,
                                          Class<?> replyType, Object tag) {
        return new NetworkRequest(type, endpoint, Urls.endpointUrl(endpoint), body, replyType, tag,
                SessionManager.getApiKey(), SessionManager.getAppId());
    }
}
