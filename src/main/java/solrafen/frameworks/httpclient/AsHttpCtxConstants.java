package solrafen.frameworks.httpclient;

/**
 * Names of the attributes the HTTP client puts in each request's HttpContext.
 */
public interface AsHttpCtxConstants {
    /** System.currentTimeMillis() when the request is sent (Long). */
    String HTTP_CTX_START_TIME = "x-asp-start-time";
    /** System.currentTimeMillis() when the response or the failure came (Long). */
    String HTTP_CTX_END_TIME = "x-asp-end-time";
    /** Bytes transferred by the exchange, when reported (Long). */
    String HTTP_CTX_SIZE = "x-asp-size";
}
