package solrafen.frameworks.transfer.job;

import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;

/**
 * Rules shared by the upload start jobs.
 */
public final class UploadStarter {

    /**
     * When true, a section that has to wait for section 0 gives its thread back (it throws a
     * ResumableException and is run again later) instead of sleeping.
     */
    public static final boolean RESUMABLE_ENABLED = true;

    private UploadStarter() {
    }

    /**
     * @return true when the partial file was written for the same section layout: same part size
     *         and same transfer unique id (null and empty count as the same).
     */
    public static boolean sectionMatches(TransferSection pSection, long pPartSize, PartialFile pPartialFile) {
        if (pPartialFile == null || pPartialFile.getPartSize() != pPartSize) {
            return false;
        }
        String expected = pSection == null ? null : pSection.getTransferUniqueId();
        return nonNull(expected).equals(nonNull(pPartialFile.getTransferUniqueId()));
    }

    private static String nonNull(String pId) {
        return pId == null ? "" : pId;
    }
}
