package org.soyatec.windowsazure.blob;

/** Small replacement of the Azure SDK type, written for this project: one block of a block blob. */
public interface IBlock {

    /** The block id, Base64-decoded (ids are sent Base64-encoded). */
    String getName();

    long getSize();
}
