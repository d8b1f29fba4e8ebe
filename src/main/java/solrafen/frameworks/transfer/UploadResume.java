package solrafen.frameworks.transfer;

/**
 * State of a started multipart upload, from which the parts go on.
 */
public interface UploadResume<P> {

    /** @return The parts uploaded so far. */
    P[] getParts();

    /** @return The offset up to which every byte is uploaded. */
    long getLowestContiguousByte();

    /** @return The id of the part to upload next. */
    int getLowestPartId();
}
