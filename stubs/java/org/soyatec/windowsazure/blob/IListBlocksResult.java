package org.soyatec.windowsazure.blob;

import java.util.List;

/**
 * Small replacement of the Azure SDK type, written for this project: the result of Get Block List.
 */
public interface IListBlocksResult {

    List<IBlock> getCommittedBlocks();

    List<IBlock> getUncommittedBlocks();
}
