package org.soyatec.windowsazure.blob.io;

import java.io.IOException;

/** Small replacement of the Azure SDK type, written for this project: data to write to a blob. */
public interface BlobStream {

    long length();

    /** All the bytes of the stream. */
    byte[] getBytes() throws IOException;
}
