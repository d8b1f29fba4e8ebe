/*
 * Restricts a multipart upload to one TransferSection of the target, so that the LCB search and
 * the completion checks consider only parts inside that byte range, while parts of other sections
 * are carried along. initSection either starts the section fresh or resumes it from the parts
 * already recorded. updatePartsFromStorage and mergePartsWith rebuild the part list from storage
 * and recompute the LCB over the whole file.
 */
package solrafen.clouds.winazure.blob.model;

import solrafen.frameworks.transfer.TransferSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.soyatec.windowsazure.blob.IBlock;

public class BySection extends MultipartUpload {
    // props
    private final TransferSection mSection;

    // ctor
    
    /** Create new section upload. */
    public BySection(String pTransferId, String pContainer, String pDestination,
                     Map<String, Object> pMetadata,
                     List<IBlock> pUncommitted, int pTransferChunkSize, AzurePartialFile pPartialFile,
                     TransferSection pSection) {
        // The superclass constructor calls initParts while mSection is still null, and initParts
        // skips that call; the call below repeats it once the section is set.
        super(pTransferId, pContainer, pDestination, pMetadata, pUncommitted, pTransferChunkSize, pPartialFile);
        if (pSection == null) throw new IllegalArgumentException("Null TransferSection not allowed.");
        mSection = pSection;
        initParts(pUncommitted);
    }

    @Override protected void initParts(List<IBlock> pUncommitted) {
        if (mSection == null) return;
        // For a non-block upload whose LCB is still 0, the parts already in the partial file are
        // rescanned against the section instead of using the uncommitted blocks.
        if (getPartialFile() != null && !getPartialFile().isBlockApi() &&
            getLowestContiguousByte() == 0)
            getPartialFile().setParts(findLowestContiguousByte(getParts()));
        else
            super.initParts(pUncommitted);
    }

    @Override List<AzurePart> findLowestContiguousByte(AzurePart[] pParts) {
        return findLowestContiguousByte(pParts, mSection);
    }

    // get

    public TransferSection getTransferSection() { return mSection; }

    /** Verify matching part-size and remove section parts from list. */
    public void initSection(boolean pResume) {
        if (!pResume) {
            // A fresh section starts its LCB at the section start.
            setLowestContiguousByte(mSection.getStartOffset());
            long partSize = getPartialFile().getPartSize();
            int first = mSection.getFirstPartRank(partSize);
            // A negative rank means the part size is not compatible with the section.
            if (first < 0)
                throw new IllegalStateException(
                    "Part size [" + partSize +
                    "] is incompatible with section [" + mSection + "]");
            // Part ids count from 0, so a first rank of 4 leaves last id 3, and getLowestPartId
            // then returns 4.
            setLastPartId(first - 1);
            // Parts from an earlier attempt that lie inside this section are dropped.
            getPartialFile().cleanupSection(mSection);
        } else {
            updateLcb();
            // updateLcb goes through the section-aware override; an LCB of 64 with part size 16
            // gives last id 3.
            setLastPartId( getLowestContiguousByte() / getPartialFile().getPartSize() - 1);
        }
    }

    /** Replace the part list with the given parts from storage. Calculate LCB. */
    public void updatePartsFromStorage(AzurePart[] pParts) {
        getPartialFile().setParts(Arrays.asList(pParts));
        // The section is left out, so the LCB covers the whole file; the returned list is ignored
        // and the stored parts stay as given.
        findLowestContiguousByte(pParts, null);
    }

    /** Merge parts from the Azure storage and the uploaded parts in this session. */
    public void mergePartsWith(AzurePartialFile pOther) {
        if (pOther == null) return;
        AzurePart[] others = pOther.getParts();
        // Capacity hint only.
        int len = getPartialFile().getPartCount() + pOther.getPartCount();
        List<AzurePart> result = new ArrayList<AzurePart>(len);
        // start with others that are outside our section
        for (int i = 0; i < others.length; i++) {
            AzurePart o = others[i];
            if (!AzurePart.inSection(mSection, o)) result.add(o);
        }

        AzurePart[] mine = getParts();
        for (AzurePart m : mine) {
            // Inside the section, only this session's parts are kept, so for this range they
            // replace whatever the other file held.
            if (AzurePart.inSection(mSection, m)) result.add(m);
        }
        getPartialFile().setParts(result);
        findLowestContiguousByte(result.toArray(new AzurePart[result.size()]), null);
    }

    @Override public void updateContentLength() {
        // Passing the section makes the base method verify completion of the recorded parts
        // instead of searching for the LCB.
        updateContentLength(mSection);
    }

    // Object

    @Override public String toString() {
        return super.toString() + ", section [" + mSection + "]";
    }
}
