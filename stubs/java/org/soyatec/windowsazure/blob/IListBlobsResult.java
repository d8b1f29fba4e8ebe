package org.soyatec.windowsazure.blob;

import java.util.List;

/**
 * Small replacement of the Azure SDK type, written for this project: one page of a blob listing.
 */
public interface IListBlobsResult {

    /** The live list: changes to it show in later calls. */
    List<IBlobProperties> getBlobsProperties();

    /** The prefixes rolled up at the delimiter, e.g. "dir/". */
    List<String> getCommonPrefixs();

    /** Null when the listing is complete. */
    String getNextMarker();
}
