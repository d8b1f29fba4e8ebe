package org.soyatec.windowsazure.blob;

/**
 * Small replacement of the Azure SDK type, written for this project. The names are the service's
 * x-ms-blob-type values.
 */
public enum BlobType {
    BlockBlob, PageBlob
}
