package com.dalnorex.clicktalesdk.network.request;

import com.dalnorex.clicktalesdk.api.RequestFactory;
import com.dalnorex.clicktalesdk.api.ServiceFactory;

/**
 * A backend request: its body is sent as JSON and its reply parsed into the reply type; the tag
 * comes back with the result.
 */
public class NetworkRequest {

    private final ServiceFactory.ServiceType serviceType;
    private final RequestFactory.Endpoint endpoint;
    private final String url;
    private final Object body;
    private final Class<?> replyType;
    private final Object tag;
    private final String apiKey;
    private final String appId;

    /**
     * All fields are final. A null body means GET with nothing written. Gson parses a JSON reply
     * into replyType. The tag comes back unchanged with the result.
     */
    public NetworkRequest(ServiceFactory.ServiceType serviceType, RequestFactory.Endpoint endpoint, String url,
                          Object body, Class<?> replyType, Object tag, String apiKey, String appId) {
        this.serviceType = serviceType;
        this.endpoint = endpoint;
        this.url = url;
        this.body = body;
        this.replyType = replyType;
        this.tag = tag;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public ServiceFactory.ServiceType getServiceType() {
        return serviceType;
    }

    public RequestFactory.Endpoint getEndpoint() {
        return endpoint;
    }

    public String getUrl() {
        return url;
    }

    public Object getBody() {
        return body;
    }

    public Class<?> getReplyType() {
        return replyType;
    }

    public Object getTag() {
        return tag;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }
}
