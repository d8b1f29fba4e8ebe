package org.soyatec.windowsazure.blob;

/**
 * Small replacement of the Azure SDK type, written for this project. Conditions of a request; the
 * project only passes null, so this replacement defines none and sends none.
 */
public interface IBlobConstraints {
}
