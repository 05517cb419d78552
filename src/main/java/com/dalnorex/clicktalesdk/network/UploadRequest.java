package com.dalnorex.clicktalesdk.network;

import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.network.request.NetworkRequest;

import java.io.File;

/**
 * Uploads a file as the request body; the file is the request's tag.
 */
public class UploadRequest extends NetworkRequest {

    private final File file;

    public UploadRequest(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, String url,
                         File file, String apiKey, String appId) {
        // No body or reply type: the dispatcher streams the file itself, and the file is also the
        // tag, so the handler can tell which upload finished.
        super(serviceType, endpoint, url, null, null, file, apiKey, appId);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
