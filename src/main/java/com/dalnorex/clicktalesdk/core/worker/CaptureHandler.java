package com.dalnorex.clicktalesdk.core.worker;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.network.response.RecordedValue;
import com.dalnorex.clicktalesdk.utils.DeviceInfo;

import java.lang.ref.WeakReference;

/**
 * Receives the results of a worker's network requests: parsed replies and errors of JSON
 * requests, status code and body of file uploads.
 */
public abstract class CaptureHandler {

    /**
     * Weak, so the handler does not keep its worker alive; once the worker is collected, getWorker
     * returns null.
     */
    private final WeakReference<BaseWorker> worker;

    protected CaptureHandler(BaseWorker worker) {
        this.worker = new WeakReference<>(worker);
    }

    protected BaseWorker getWorker() {
        return worker.get();
    }

    /**
     * True while the worker this handler reports to is still alive.
     */
    protected boolean isActive() {
        return worker.get() != null;
    }

    /**
     * True on any connected network: getNetworkType gives -1 only with no connection.
     */
    protected boolean isConnected() {
        return DeviceInfo.getNetworkType(DalnorexCore.getInstance().getContext()) >= 0;
    }

    /**
     * onSuccess and onError serve JSON requests. onRawSuccess and onRawFailure serve file uploads,
     * with code 0 when no HTTP status was read.
     */
    public abstract <T> void onSuccess(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, T response, Object requestTag);

    public abstract void onError(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, RecordedValue error, Object requestTag);

    public abstract void onRawSuccess(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, int code, byte[] response, Object requestTag);

    public abstract void onRawFailure(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, int code, byte[] response, Throwable error, Object requestTag);
}
