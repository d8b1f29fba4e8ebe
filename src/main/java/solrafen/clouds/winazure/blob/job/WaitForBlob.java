/*
 * Blocks until a BlobUploadStart job ends and hands back its started upload.
 */
package solrafen.clouds.winazure.blob.job;

import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.job.WaitForJob;

public class WaitForBlob extends WaitForJob {
    WaitForBlob(BlobUploadStart pUploadStart) {
        super(pUploadStart);
    }

    /**
     * A null result, such as one from a cancelled section wait, becomes a WaitForException instead
     * of being returned.
     */
    MultipartUpload waitFor() throws Exception {
        MultipartUpload result = (MultipartUpload) waitForResult();
        if (result == null) {
            throw new WaitForAll.WaitForException("Upload start not executed: "
                    + getResult());
        }
        return result;
    }
}
