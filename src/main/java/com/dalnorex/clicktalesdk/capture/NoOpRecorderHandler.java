/*
 * Gives the recorder worker a capture handler whose four callbacks (parsed success, error, raw
 * success and raw failure) all have empty bodies, so responses to recorder requests go nowhere.
 * ScreenRecorder builds it in createEventHandler, which its createHandler override returns.
 */
package com.dalnorex.clicktalesdk.capture;

import com.dalnorex.clicktalesdk.api.ServiceFactory.ServiceType;
import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.network.response.RecordedValue;

/**
 * Handler of the recorder which ignores every response it gets.
 */
public class NoOpRecorderHandler extends  CaptureHandler {

    /**
     * Protected, so it is built from this package, as ScreenRecorder does, or from a subclass.
     */
    protected NoOpRecorderHandler(BaseWorker worker) {
        super(worker);
    }

    @Override
    public <T> void onSuccess(ServiceType type, RequestFactory.Endpoint request, T response, Object tag) {}

    @Override
    public void onError(ServiceType type, RequestFactory.Endpoint request, RecordedValue value, Object tag) {}

    @Override
    public void onRawSuccess(ServiceType type, RequestFactory.Endpoint request, int statusCode, byte[] body,
            Object tag) {}

    @Override
    public void onRawFailure(ServiceType type, RequestFactory.Endpoint request, int statusCode, byte[] body,
            Throwable error, Object tag) {}

}
