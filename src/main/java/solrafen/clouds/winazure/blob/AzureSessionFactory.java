/*
 * Builds an Azure storage session from a connection URI. The URI scheme decides which access type
 * the URI is parsed into, and the parsed access supplies the account and key for a new session.
 * That same access object then configures the session. A scheme that matches none of the four
 * aliases throws IllegalArgumentException before any parsing.
 */
package solrafen.clouds.winazure.blob;

import solrafen.frameworks.remote.CloudStorageAccessParser;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to create an Azure storage session.
 */
public class AzureSessionFactory {
	
    /** Logging facility. */
    static final Logger sLog=LoggerFactory.getLogger(AzureSessionFactory.class);
    
	/**
	 * Creates an Azure storage session.
	 * @param pUri Azure connection information (scheme, credentials, endpoint).
     * @return a new Azure storage session.
	 * @throws Exception
	 */
	public static AzureSession createAzureSession(URI pUri) throws Exception {
		// Each scheme branch below either assigns this or throws, so the credential lookup further
		// down only runs after one branch has parsed the URI.
		AzureAccess azu=null;
		if        (AzureAccess.ALIAS.equals(pUri.getScheme())) { CloudStorageAccessParser<AzureAccess>         parser=new CloudStorageAccessParser<AzureAccess>        (AzureAccess.class);
        		  // If the plain alias cannot be mapped onto the general access type, Jackson
        		  // raises JsonMappingException and the same URI is parsed again as key access.
        		  // Any other exception, or a failure of this second parse, reaches the caller.
        		  try {azu=parser.parse(pUri);} catch(JsonMappingException e) { CloudStorageAccessParser<AzureAccess.AzureKeyAccess>     kparser=new CloudStorageAccessParser<AzureAccess.AzureKeyAccess>    (AzureAccess.AzureKeyAccess.class);
                                                                                                                                              azu=kparser.parse(pUri); }
		} else if (AzureAccess.SAS_ALIAS.equals(pUri.getScheme())) { CloudStorageAccessParser<AzureAccess.AzureSasAccess>                             parser=new CloudStorageAccessParser<AzureAccess.AzureSasAccess>                             (AzureAccess.AzureSasAccess.class);
		                                                                                                                                              // The SAS, block and page schemes each map to their
		                                                                                                                                              // own access subtype with no fallback, so a parse
		                                                                                                                                              // failure here propagates unchanged.
		                                                                                                                                              azu=parser.parse(pUri);
		} else if (AzureAccess.BLOCK_ALIAS.equals(pUri.getScheme())) { CloudStorageAccessParser<AzureAccess.AzureBlockAccess>                         parser=new CloudStorageAccessParser<AzureAccess.AzureBlockAccess>                           (AzureAccess.AzureBlockAccess.class);
                                                                                                                                                      azu=parser.parse(pUri);
		} else if (AzureAccess.PAGE_ALIAS.equals(pUri.getScheme()))  { CloudStorageAccessParser<AzureAccess.AzurePageAccess>                          parser=new CloudStorageAccessParser<AzureAccess.AzurePageAccess>                            (AzureAccess.AzurePageAccess.class);
                                                                                                                                                      azu=parser.parse(pUri);
		} else throw new IllegalArgumentException("Unknown URI scheme ["+pUri.getScheme()+"]");

		// The guard skips building the message, and calling the access object's toString, unless
		// debug logging is enabled.
		if (sLog.isDebugEnabled()) sLog.debug("Parsed storage access ["+azu+"]");
		AzureAccess.AzureCredentials creds=azu.getCredentials();
		AzureSession result=new AzureSession(creds.getAccount(),creds.getAsAccessKey());
        // The settings beyond account and key are applied from the parsed access before the
        // session is returned.
        result.configureFromAccess(azu);
		return(result);
	}
}
