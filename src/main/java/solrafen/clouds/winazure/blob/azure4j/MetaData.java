/*
 * Static helpers that convert between plain maps and Azure's NameValueCollection metadata. They
 * read the content length, build a collection from a Map or MultiMap, and copy the standard
 * timestamp entries into a map keyed by StorageMetaData.StdTimeStamps keys.
 */
package solrafen.clouds.winazure.blob.azure4j;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.clouds.winazure.blob.AzureConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.internal.util.NameValueCollection;

/**
 * Utilities to expose Azure metadata in a known format.
 */
public class MetaData {
    private static final Logger sLog = LoggerFactory.getLogger(MetaData.class);

    /**
     * Returns -1 when the collection is null, the entry is missing, or the value does not parse as
     * a long; the last case also logs a warning. For example, "1024" gives 1024.
     */
    public static long getContentLength(NameValueCollection pColl) {
        long result = -1;
        if (pColl != null) {
            String val = pColl.getSingleValue(AzureConstants.AS_META_CONTENT_LENGTH);
            if (val != null) {
                try {
                    result = Long.parseLong(val);
                } catch (Exception e) {
                    sLog.warn("Unparseable length value [" + val + "]: " + e);
                }
            }
        }
        return result;
    }

    /**
     * Transform metadata collection to Azure's.
     */
    public static NameValueCollection toNameValueColl(Map pMetaData) {
        if (pMetaData == null) {
            return null;
        }
        if (pMetaData instanceof NameValueCollection) {
            return (NameValueCollection) pMetaData;
        }
        NameValueCollection result = new NameValueCollection();

        for (Iterator keys = pMetaData.keySet().iterator(); keys.hasNext();) {
            Object k = keys.next();
            Object values = pMetaData.get(k);
            // A MultiMap's values are cast to Collection and put one at a time under the same key,
            // so a -> [x, y] makes two puts. A plain map gets one put per key.
            if (pMetaData instanceof MultiMap) {
                Collection coll = (Collection) values;
                for (Object o : coll) {
                    result.put(k, o);
                }
            } else {
                result.put(k, values);
            }        
        }
        return result;
    }

    /**
     * Extract a standard list of timestamps from Azure's metadata list.
     */
    public static Map<String, Object> toStatTimes(NameValueCollection pColl) {
        if (pColl == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        for (StorageMetaData.StdTimeStamps st : StorageMetaData.StdTimeStamps.values()) {
            String val = pColl.getSingleValue(st.getKey());
            if (val != null) {
                result.put(st.getKey(), val);
            }
        }
        return result;
    }

}
