package org.soyatec.windowsazure.blob;

import org.soyatec.windowsazure.error.StorageException;

/** Small replacement of the Azure SDK type, written for this project. */
public interface IBlob {

    String getName();

    String getContainerName();

    /** The properties last given to this blob (no request is made); null if none was given. */
    IBlobProperties getProperties();

    /** Set Blob Metadata with the metadata of the properties (under their lease, if any). */
    void setProperties(IBlobProperties pProperties) throws StorageException;
}
