/*
 * Hook that AzureRetryHandler calls to re-authorize a request before retrying it;
 * AsBlobStorageRest implements it.
 */
package solrafen.clouds.winazure.blob.azure4j;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Can authorize an HTTP request.
 */
public interface AzureRequestAuthorizer {
    
    void authorizeHttpRequest(HttpUriRequest pHttpMethod, HttpContext pContext) throws Exception;

}
