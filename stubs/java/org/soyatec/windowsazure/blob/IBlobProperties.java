package org.soyatec.windowsazure.blob;

import org.soyatec.windowsazure.internal.util.NameValueCollection;

import java.net.URI;
import java.util.Date;

/**
 * Small replacement of the Azure SDK type, written for this project: the properties of a blob, as
 * listed or read from the service. Values the service did not give are null.
 */
public interface IBlobProperties {

    String getName();

    BlobType getBlobType();

    long getContentLength();

    String getETag();

    String getContentMD5();

    Date getLastModifiedTime();

    URI getUri();

    /** Null when no metadata was read or listed. */
    NameValueCollection getMetadata();

    void setMetadata(NameValueCollection pMetadata);
}
