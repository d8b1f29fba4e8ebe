package org.soyatec.windowsazure.blob;

import java.util.Date;

/** Small replacement of the Azure SDK type, written for this project. */
public interface IBlobContainer {

    String getName();

    /** Null unless the container came from a listing. */
    Date getLastModifiedTime();
}
