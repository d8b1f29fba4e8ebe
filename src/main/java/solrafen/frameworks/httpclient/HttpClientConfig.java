/*
 * Holds the HTTP client settings read from solrafen.http.* properties. BaseConfig's constructor
 * calls initFrom, which fills every field from its key or a built-in default. doUpdateFrom later
 * overwrites only the keys present, and doToProperties writes the values back. Because initFrom
 * runs inside the superclass constructor, these fields must not get initializers of their own:
 * those run after super() returns and would overwrite the loaded values.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Settings of the HTTP client (keys solrafen.http.*). Timeouts are in milliseconds, 0 means none.
 */
public class HttpClientConfig extends BaseConfig {

    private static final String USER_AGENT = "solrafen.http.user-agent";
    private static final String RETRY_MAX = "solrafen.http.retry.max";
    private static final String SOCKET_TIMEOUT = "solrafen.http.socket-timeout";
    private static final String CONNECT_TIMEOUT = "solrafen.http.connect-timeout";
    private static final String MAX_CONNECTIONS = "solrafen.http.max-connections";

    private String mUserAgent;
    private int mRetryMax;
    private int mSocketTimeoutMs;
    private int mConnectTimeoutMs;
    private int mMaxConnections;

    public HttpClientConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        // Missing keys give these defaults: no user agent, 3 retries, a 60000 ms socket timeout, a
        // 30000 ms connect timeout and 50 connections. Values are trimmed and then parsed, so a
        // non-integer such as "3s" throws NumberFormatException out of the constructor.
        mUserAgent = pProps.getStringProperty(USER_AGENT, null);
        mRetryMax = pProps.getIntProperty(RETRY_MAX, 3);
        mSocketTimeoutMs = pProps.getIntProperty(SOCKET_TIMEOUT, 60000);
        mConnectTimeoutMs = pProps.getIntProperty(CONNECT_TIMEOUT, 30000);
        mMaxConnections = pProps.getIntProperty(MAX_CONNECTIONS, 50);
    }

    /**
     * Keys missing from pProps keep their current value.
     */
    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        // Each current value serves as the default, so a set holding only
        // solrafen.http.retry.max=5 changes mRetryMax to 5 and leaves the other four fields
        // unchanged.
        mUserAgent = pProps.getStringProperty(USER_AGENT, mUserAgent);
        mRetryMax = pProps.getIntProperty(RETRY_MAX, mRetryMax);
        mSocketTimeoutMs = pProps.getIntProperty(SOCKET_TIMEOUT, mSocketTimeoutMs);
        mConnectTimeoutMs = pProps.getIntProperty(CONNECT_TIMEOUT, mConnectTimeoutMs);
        mMaxConnections = pProps.getIntProperty(MAX_CONNECTIONS, mMaxConnections);
    }

    @Override
    protected void doToProperties(Properties pProps) {
        // A null user agent is left out, because Properties rejects null values. Reloading the
        // output therefore gives null again. The four numbers are always written, as decimal
        // strings.
        if (mUserAgent != null) {
            pProps.setProperty(USER_AGENT, mUserAgent);
        }
        pProps.setProperty(RETRY_MAX, String.valueOf(mRetryMax));
        pProps.setProperty(SOCKET_TIMEOUT, String.valueOf(mSocketTimeoutMs));
        pProps.setProperty(CONNECT_TIMEOUT, String.valueOf(mConnectTimeoutMs));
        pProps.setProperty(MAX_CONNECTIONS, String.valueOf(mMaxConnections));
    }

    @Override
    public HttpClientConfig clone() {
        // The fields are primitives and an immutable String, so the setters on the copy leave the
        // original unchanged.
        return (HttpClientConfig) super.clone();
    }

    public boolean hasUserAgent() {
        // An empty string counts as no user agent, so the factory then sets none.
        return mUserAgent != null && mUserAgent.length() > 0;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String pUserAgent) {
        mUserAgent = pUserAgent;
    }

    /**
     * @return how many times a failed request is retried; 0 means no retries.
     */
    public int getRetryMax() {
        return mRetryMax;
    }

    public int getSocketTimeoutMs() {
        return mSocketTimeoutMs;
    }

    public void setSocketTimeoutMs(int pSocketTimeoutMs) {
        mSocketTimeoutMs = pSocketTimeoutMs;
    }

    public int getConnectTimeoutMs() {
        return mConnectTimeoutMs;
    }

    /**
     * @return the size of the connection pool (also the limit per host).
     */
    public int getMaxConnections() {
        return mMaxConnections;
    }
}
