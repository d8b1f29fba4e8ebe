/*
 * Uploads one part of a multipart Azure upload, placing it by its byte offset in the destination
 * blob instead of by a part index. The call reads the target blob from the shared MultipartUpload
 * and sends the stream as a block or as pages, depending on the blob's type. It then records the
 * resulting AzurePart back on that same upload object, where the finishing step can collect it.
 */
package solrafen.clouds.winazure.blob.proc;

import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.clouds.winazure.blob.model.AzurePart;
import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;

import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.blob.IPageBlob;
import org.soyatec.windowsazure.error.StorageException;

/**
 * {@link UploadPartCall} for azure.
 */
public class UploadMultipartPart extends UploadPartCall<IBlobProperties, StorageException> implements WriteCall<AzurePart> {
    private final long mDestOffset;

    /**
     * @param pSession (not null)
     * @param pTranslator (not null)
     * @param pUpload (not null)
     * @param pDestOffset >= 0
     * @param pSize >= 0
     */
    public UploadMultipartPart(AzureSession pSession, ErrorTranslator pTranslator, MultipartUpload pUpload,
                               long pDestOffset, long pSize)
    {
        // The parent always receives part index 0. mDestOffset alone positions the part, and
        // getPartIndex throws if anything asks for an index.
        super(pSession, pTranslator, pUpload, 0, pSize);
        this.mDestOffset = pDestOffset;
    }

    /**
     * Throws an exception because part indices are not used with azure.
     * @throws IllegalStateException
     */
    protected int getPartIndex() {
        throw new IllegalStateException( "Block index not used with azure - Offset [" + mDestOffset + "]" );
    }

    @Override
    public AzureSession getConnector() {
        return (AzureSession) super.getConnector();
    }

    /**
     * Returns the upload info.
     */
    @Override
    protected MultipartUpload getUpload() {
        return (MultipartUpload) super.getUpload();
    }

    /**
     * Uploads the part to azure.
     */
    @Override
    public AzurePart call() throws IOException, StorageException {
        IBlob blob = getUpload().getTargetBlob();
        AzurePart result = null;
        if( blob instanceof IBlockBlob ) {
             // For block blobs, the session returns the block id, and that id becomes the part's
             // id.
             String id = getConnector().uploadBlock( (IBlockBlob) blob, mDestOffset, getStream(), getSize() );
             result = new AzurePart( id, mDestOffset, getSize() );
        } else {
            // Any target that is not a block blob is treated as a page blob. Its pages are written
            // at mDestOffset with null as the last argument.
            getConnector().uploadPage((IPageBlob) blob, getStream(), mDestOffset, getSize(), null );
            // A page write returns no id, so one is generated from the offset with
            // AzureSession.generateBlockId. This gives page parts an id derived from their
            // position.
            result = new AzurePart( AzureSession.generateBlockId( mDestOffset ), mDestOffset, getSize() );
        }
        // The part is registered on the shared upload only after the upload call returns. If the
        // call throws, the upload never records the part.
        getUpload().addPart( result );
        return result;
    }
}
