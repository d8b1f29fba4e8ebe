/*
 * Getters return the very lists given to the constructor, not copies.
 */
package org.soyatec.windowsazure.blob.internal;

import java.util.List;

import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IListBlobsResult;

/**
 * Small replacement of the Azure SDK class, written for this project. Holds the given lists
 * themselves.
 */
public class ListBlobsResult implements IListBlobsResult {

    private final List<IBlobProperties> mBlobs;
    private final List<String> mPrefixes;
    private final String mNextMarker;

    public ListBlobsResult(List<IBlobProperties> pBlobs, List<String> pPrefixes, String pNextMarker) {
        mBlobs = pBlobs;
        mPrefixes = pPrefixes;
        mNextMarker = pNextMarker;
    }

    public List<IBlobProperties> getBlobsProperties() {
        return mBlobs;
    }

    public List<String> getCommonPrefixs() {
        return mPrefixes;
    }

    public String getNextMarker() {
        return mNextMarker;
    }
}
