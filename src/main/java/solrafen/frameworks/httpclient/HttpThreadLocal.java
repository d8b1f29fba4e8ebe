package solrafen.frameworks.httpclient;

/**
 * Holds the {@link HttpLocalContext} of the thread that runs a job.
 */
public final class HttpThreadLocal {

    private static final ThreadLocal<HttpLocalContext> sContext = new ThreadLocal<HttpLocalContext>();

    private HttpThreadLocal() {
    }

    /**
     * @return the context of the current thread, null if none.
     */
    public static HttpLocalContext get() {
        return sContext.get();
    }

    public static void set(HttpLocalContext pContext) {
        sContext.set(pContext);
    }

    public static void clear() {
        sContext.remove();
    }
}
