package org.soyatec.windowsazure.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Small replacement of the Azure SDK class, written for this project: names with one or more
 * values, as blob metadata and HTTP headers have. Names compare without case; values are kept as
 * their String form.
 */
public class NameValueCollection {

    private final Map<String, List<String>> mValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Adds the value to those of the name. */
    public void put(Object pName, Object pValue) {
        mValues.computeIfAbsent(String.valueOf(pName), k -> new ArrayList<>()).add(String.valueOf(pValue));
    }

    /** The first value of the name, or null when absent. */
    public String getSingleValue(String pName) {
        List<String> values = mValues.get(pName);
        return values == null ? null : values.get(0);
    }

    /** All values of the name, or null when absent. */
    public List<String> getValues(String pName) {
        return mValues.get(pName);
    }

    public Set<String> keySet() {
        return mValues.keySet();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
