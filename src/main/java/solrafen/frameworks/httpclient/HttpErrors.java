package solrafen.frameworks.httpclient;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Classifies failures of HTTP exchanges. Subclasses add the errors of their own service.
 */
public class HttpErrors {

    /**
     * @return true when pThrowable or one of its causes is a transient network failure: a timeout,
     *         a refused or reset connection, or a server that closed without answering.
     */
    protected static boolean hasRecoverableCause(Throwable pThrowable) {
        return hasCause(pThrowable, SocketTimeoutException.class, ConnectTimeoutException.class,
                SocketException.class, NoHttpResponseException.class);
    }

    /**
     * @return true when pThrowable or one of its causes suggests an overloaded or unreachable
     *         server (a timeout or a refused connection), so a retry should wait first.
     */
    public static boolean mayNeedBackoff(Throwable pThrowable) {
        return hasCause(pThrowable, SocketTimeoutException.class, ConnectTimeoutException.class,
                ConnectException.class);
    }

    private static boolean hasCause(Throwable pThrowable, Class<?>... pTypes) {
        for (Throwable t = pThrowable; t != null; t = t.getCause()) {
            for (Class<?> c : pTypes) {
                if (c.isInstance(t)) {
                    return true;
                }
            }
        }
        return false;
    }
}
