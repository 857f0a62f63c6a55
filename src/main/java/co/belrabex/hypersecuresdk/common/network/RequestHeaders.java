package co.belrabex.hypersecuresdk.common.network;

import co.belrabex.hypersecuresdk.common.utils.Utils;

import java.net.URLConnection;

/**
 * The tenant's credentials, sent as request headers on every call to the face server.
 */
public class RequestHeaders {

    public static final String TENANT_ID = "tenantId";
    public static final String TENANT_KEY = "tenantKey";

    private final String tenantId;
    private final String tenantKey;

    public RequestHeaders() {
        this.tenantId = Utils.tenantId;
        this.tenantKey = Utils.tenantKey;
    }

    void applyTo(URLConnection connection) {
        connection.setRequestProperty(TENANT_ID, tenantId == null ? "" : tenantId);
        connection.setRequestProperty(TENANT_KEY, tenantKey == null ? "" : tenantKey);
    }
}
