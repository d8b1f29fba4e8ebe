package org.soyatec.windowsazure.blob;

/**
 * Small replacement of the Azure SDK type, written for this project. Only private access exists:
 * a container created with it gets no x-ms-blob-public-access header, so no anonymous reads.
 */
public enum IContainerAccessControl {
    Private
}
