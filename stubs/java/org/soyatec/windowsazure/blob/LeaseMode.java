package org.soyatec.windowsazure.blob;

/**
 * Small replacement of the Azure SDK type, written for this project: the x-ms-lease-action of a
 * Lease Blob request (the lower-cased name).
 */
public enum LeaseMode {
    Acquire, Release
}
