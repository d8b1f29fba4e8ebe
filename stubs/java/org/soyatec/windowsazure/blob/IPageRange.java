package org.soyatec.windowsazure.blob;

/**
 * Small replacement of the Azure SDK type, written for this project: a byte range of a page blob.
 */
public interface IPageRange {

    long getStartOffset();

    /** Inclusive end. */
    long getEndOffset();
}
