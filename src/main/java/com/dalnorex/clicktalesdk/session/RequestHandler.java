/*
 * Turns session-related network responses into calls on the owning SessionManager, and builds the
 * outgoing configuration, session, device id and session id requests. Every request is enqueued on
 * the shared RequestDispatcher, and its outcome returns through onSuccess or onError, which switch
 * on the endpoint. For id requests the request tag is expected to be the caller's DeviceIdCallback
 * or SessionIdCallback, so the id can be handed back when it arrives. The configPending flag is
 * set just before a configuration request is enqueued and cleared on either outcome. Responses are
 * ignored whenever isActive() returns false.
 */
package com.dalnorex.clicktalesdk.session;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.model.SdkStatus;
import com.dalnorex.clicktalesdk.model.ApiModels.ConfigItem;
import com.dalnorex.clicktalesdk.model.ApiModels.ConfigRequest;
import com.dalnorex.clicktalesdk.model.ApiModels.IdResponse;
import com.dalnorex.clicktalesdk.model.ApiModels.SessionRequest;
import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.network.request.NetworkRequest;
import com.dalnorex.clicktalesdk.network.RequestDispatcher;
import com.dalnorex.clicktalesdk.network.response.RecordedValue;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.utils.DeviceInfo;
import com.dalnorex.clicktalesdk.utils.Logger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request Handler for Session Operations, Device Id and Configuration
 */
class RequestHandler extends CaptureHandler {

    /**
     * Set only inside requestConfiguration's device id callback, after the JSON check passes.
     * Cleared when a CONFIG success or error is handled, and read through isConfigPending.
     */
    private boolean configPending = false;

    protected RequestHandler(BaseWorker worker) {
        super(worker);
    }

    /**
     * The worker given to the constructor is assumed to be a SessionManager; any other worker
     * makes this cast throw ClassCastException.
     */
    protected SessionManager getSessionManager() {
        return (SessionManager) getWorker();
    }

    @Override
    public <T> void onSuccess(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, T response, Object requestTag) {
        // An ignored response also leaves configPending unchanged, so a CONFIG reply that arrives
        // while inactive does not clear it.
        if (!isActive()) {
            return;
        }

        switch (endpoint) {
            case CONFIG:
                // Cleared before the null check, so a null configuration response also ends the
                // pending state.
                this.configPending = false;
                if (response == null) {
                    Logger.error("Configuration error");
                    return;
                }

                Logger.info("Configuration success");

                // The response must be a ConfigItem array, or this cast throws. setConfiguration
                // stores the parsed status and notifies every listener.
                SdkStatus config = SdkStatus.fromParams((ConfigItem[]) response);
                getSessionManager().setConfiguration(config);
                break;


            case SESSION_ID:
                if (response == null) {
                    Logger.error("Error creating session id");
                    return;
                }
                IdResponse idObj = (IdResponse) response;
                // requestTag must be the SessionIdCallback given to requestSessionId; notifyId
                // passes the new id straight to it.
                getSessionManager().notifyId(idObj.id, (SessionManager.SessionIdCallback) requestTag);
                break;

            case CREATE_SESSION:
                if (response == null) {
                    Logger.error("Error creating session");
                    return;
                }
                getSessionManager().onSessionCreated();
                break;

            case DEVICE_ID:
                if (response == null) {
                    Logger.error("Error creating device id");
                    return;
                }
                IdResponse deviceObj = (IdResponse) response;
                // storeId saves the id in preferences before calling the DeviceIdCallback from the
                // tag, so later loadDeviceId calls skip the network.
                getSessionManager().storeId(deviceObj.id, (SessionManager.DeviceIdCallback)requestTag);
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, RecordedValue error, Object requestTag) {
        if (!isActive()) {
            return;
        }

        // For SESSION_ID and DEVICE_ID errors no callback from the tag is invoked, so the waiting
        // caller gets only this log line.
        switch (endpoint) {
            case CONFIG:
                // Cleared here as well, so isConfigurationPending does not stay true after a
                // failure.
                this.configPending = false;
                Logger.error("Error requesting configuration: " + error.getMessage());
                getSessionManager().onConfigurationError();
                break;
            case SESSION_ID:
                Logger.error("Error creating session id: " + error.getMessage());
                break;
            case CREATE_SESSION:
                Logger.error("Error creating session: " + error.getMessage());
                getSessionManager().onSessionCreationFailed();
                break;
            case DEVICE_ID:
                Logger.error("Error creating device id: " + error.getMessage());
                break;
            default:
                break;
        }
    }

    /**
     * The raw byte callbacks are left empty; only the typed callbacks above act on responses.
     */
    @Override
    public void onRawFailure(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, int code, byte[] response, Throwable error, Object requestTag) {}

    @Override
    public void onRawSuccess(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, int code, byte[] response, Object requestTag) {
    }

    public void requestConfiguration() {
        // The configuration request needs a device id, so it is built only inside this callback,
        // which runs once the id comes from preferences or from the server.
        getSessionManager().loadDeviceId(new SessionManager.DeviceIdCallback() {
            @Override
            public void onDeviceId(String deviceId) {
                ConfigRequest configRequest = new ConfigRequest();
                configRequest.FeType = DeviceInfo.getFeType();
                configRequest.AppVersion = DeviceInfo.getAppVersion(DalnorexCore.getInstance().getContext());
                configRequest.OSVersion = DeviceInfo.getOsVersion();
                configRequest.DeviceType = DeviceInfo.getDeviceType();
                configRequest.DeviceID = deviceId;
                JSONObject config = null;
                // The Gson-to-JSONObject round trip only checks that the request serializes;
                // configRequest itself is what gets sent. If parsing fails, config stays null and
                // no request is made.
                try {
                    config = new JSONObject(new Gson().toJson(configRequest));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (config != null) {
                    // Marked pending just before the enqueue, so isConfigPending turns true only
                    // once a request has actually been queued.
                    RequestHandler.this.configPending = true;
                    NetworkRequest req = RequestFactory.configRequest(ServiceFactory.ServiceType.CONFIGURATION, configRequest);
                    RequestDispatcher.getInstance().enqueue(req);
                } else {
                    Logger.error("Error building configuration request");
                }
            }
        });
    }

    /**
     * The outcome of this request arrives as CREATE_SESSION in onSuccess or onError.
     */
    public void requestSession(SessionRequest initSessionRequest) {
        NetworkRequest createRequest = RequestFactory.createSessionRequest(ServiceFactory.ServiceType.CONFIGURATION, initSessionRequest);
        RequestDispatcher.getInstance().enqueue(createRequest);
    }

    /**
     * The callback goes into the request and comes back as the request tag of the DEVICE_ID
     * response.
     */
    public void requestDeviceId(SessionManager.DeviceIdCallback callback) {
        NetworkRequest deviceIdRequest = RequestFactory.deviceIdRequest(ServiceFactory.ServiceType.CONFIGURATION, callback);
        RequestDispatcher.getInstance().enqueue(deviceIdRequest);
    }

    public void requestSessionId(SessionManager.SessionIdCallback callback) {
        NetworkRequest sessionIdRequest = RequestFactory.sessionIdRequest(ServiceFactory.ServiceType.CONFIGURATION, callback);
        RequestDispatcher.getInstance().enqueue(sessionIdRequest);
    }

    public boolean isConfigPending() {
        return this.configPending;
    }

}
