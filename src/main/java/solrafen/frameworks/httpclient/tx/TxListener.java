package solrafen.frameworks.httpclient.tx;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Receives every HTTP exchange of a client, with a response or with a failure.
 */
public interface TxListener {

    void txResponse(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse);

    void txError(HttpContext pContext, HttpUriRequest pRequest, Exception pError);

    /**
     * Records a free text message among the exchanges.
     */
    void comment(String pMessage);

    void shutDown();
}
