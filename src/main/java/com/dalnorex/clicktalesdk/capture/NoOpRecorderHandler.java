package com.dalnorex.clicktalesdk.capture;

import com.dalnorex.clicktalesdk.api.ServiceFactory.ServiceType;
import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.engine.components.BaseWorker;
import com.dalnorex.clicktalesdk.engine.components.CaptureHandler;
import com.dalnorex.clicktalesdk.engine.network.data.RecordedValue;

/**
 * Handler of the recorder which ignores every response it gets.
 */
public class NoOpRecorderHandler extends  CaptureHandler {

    /**
     * Takes the owning worker so the base handler can route to it.
     */
    protected NoOpRecorderHandler(BaseWorker messager) {
        super(messager);
    }

    @Override
    public <T> void onResponse(ServiceType type, RequestFactory request, T response, Object tag) {}

    @Override
    public void onResponse(ServiceType type, RequestFactory request, RecordedValue value, Object tag) {}

    @Override
    public void onSuccess(ServiceType type, RequestFactory request, int statusCode, byte[] body,
            Object tag) {}

    @Override
    public void onFailure(ServiceType type, RequestFactory request, int statusCode, byte[] body,
            Throwable error, Object tag) {}

}
