/*
 * Dispatches bulk zip uploads for EventModule and handles their raw results. uploadZip builds an
 * upload request and sends it asynchronously. The raw success and failure callbacks then treat the
 * caller object as the uploaded zip File: success deletes the file, and failure reports it back to
 * the module so the file stays for a later retry. The typed onSuccess and onError callbacks do
 * nothing.
 */
package com.dalnorex.clicktalesdk.events;

import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.network.RequestDispatcher;
import com.dalnorex.clicktalesdk.network.UploadRequest;
import com.dalnorex.clicktalesdk.network.response.RecordedValue;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;

import java.io.File;

public class UploadListener extends CaptureHandler{

    protected UploadListener(BaseWorker parent) {
        super(parent);
    }

    protected EventModule getEventModule() {
        // The parent worker passed to the constructor is expected to be an EventModule, which
        // creates this listener in its createHandler.
        return (EventModule) getWorker();
    }

    @Override
    public <T> void onSuccess(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, T object, Object caller) {

    }

    @Override
    public void onError(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, RecordedValue value, Object caller) {

    }

    @Override
    public void onRawSuccess(ServiceFactory.ServiceType serviceType,
                       RequestFactory.Endpoint endpoint,
                       int statusCode,
                       byte[] bytes,
                       Object caller) {
        // Results that arrive after the handler stops being active are dropped. The zip then stays
        // on disk and is found again by the next scan of the bulks directory.
        if(!isActive()) return;
        switch (endpoint) {
            case UPLOAD_BULK:
                // A successful upload deletes the zip, so it is not sent again.
                getEventModule().deleteFile((File) caller);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRawFailure(ServiceFactory.ServiceType serviceType,
                            RequestFactory.Endpoint endpoint,
                            int statusCode,
                            byte[] bytes,
                            Throwable throwable,
                            Object caller) {
        if(!isActive()) return;
        switch (endpoint) {
            case UPLOAD_BULK:
                // The file is kept. EventModule only logs the failure, and the next scan retries
                // the upload.
                getEventModule().onUploadError((File) caller);
                break;
            default:
                break;
        }
    }

    public void uploadZip(File file) {
        UploadRequest request = RequestFactory.uploadBulkRequest(ServiceFactory.ServiceType.EVENTS, file);
        // Returns at once, and the result comes back through the raw callbacks above.
        RequestDispatcher.getInstance().uploadFileAsync(request);
    }
}
