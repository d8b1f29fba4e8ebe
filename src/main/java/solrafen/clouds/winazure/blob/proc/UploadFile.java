package solrafen.clouds.winazure.blob.proc;

import solrafen.clouds.winazure.blob.AzureAcl;
import solrafen.clouds.winazure.blob.AzureConstants;
import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.error.StorageException;

/**
 * {@link UploadFileCall} for azure.
 */
public class UploadFile extends UploadFileCall<IBlobProperties, StorageException> implements WriteCall<IBlob> {
    private final AzureAcl mAcl;
    private final boolean mByBlock;
    /**
     * Metadata map as given by the caller; null means no metadata on block uploads.
     */
    private final Map<String,Object> mMetaData;

    /**
     * @param pSession
     * @param pTranslator
     * @param pDestURI (not null)
     * @param pSize
     * @param pAcl optional
     * @param pMetaData optional (null => no meta-data)
     * @param pByBlock (true => transfer by block, otherwise by page)
     */
    public UploadFile(AzureSession pSession, ErrorTranslator pTranslator, URI pDestURI, long pSize,
                      AzureAcl pAcl, Map<String,Object> pMetaData, boolean pByBlock) {
        super(pSession, pTranslator, pDestURI, pSize);
        this.mAcl = pAcl;
        this.mMetaData = pMetaData;
        this.mByBlock = pByBlock;
    }

    @Override
    protected AzureSession getConnector() {
        return (AzureSession) super.getConnector();
    }

    @Override
    public IBlob call() throws Exception {
        // In page mode a null map is replaced by a new one, so metadata is never null there. Block
        // uploads pass the map unchanged, possibly null.
        Map<String,Object> metaData = mMetaData;
        if( !mByBlock ) {
            if( metaData == null ) metaData = new HashMap<String,Object>();
            // Only page uploads record the byte size, under "SolrafenContentLength". The value is
            // the boxed long from getSize().
            metaData.put( AzureConstants.AS_META_CONTENT_LENGTH, getSize() );
        }
        return getConnector().uploadBlob( getUri(), null, mAcl, getStream(), getSize(), metaData, mByBlock );
    }
}
