package solrafen.clouds.storage;

import solrafen.frameworks.io.StatTimes;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the standard time stamps of a file in the metadata of its object, as decimal
 * milliseconds since the epoch.
 */
public final class StorageMetaData {

    public enum StdTimeStamps {
        CREATION("SolrafenCreationTime"), MODIFICATION("SolrafenModificationTime"), ACCESS("SolrafenAccessTime");

        private final String mKey;

        StdTimeStamps(String pKey) {
            mKey = pKey;
        }

        /** @return the metadata key. */
        public String getKey() {
            return mKey;
        }
    }

    private StorageMetaData() {
    }

    /**
     * @param pTimeStamps milliseconds by StdTimeStamps name ("MODIFICATION"...), may be null.
     * @param pMetadata other metadata, may be null.
     * @return the metadata with the time stamps under their keys.
     */
    public static Map<String, Object> toMetaData(Map<String, Long> pTimeStamps, Map<String, String> pMetadata) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (pMetadata != null) {
            result.putAll(pMetadata);
        }
        if (pTimeStamps != null) {
            for (StdTimeStamps st : StdTimeStamps.values()) {
                Long value = pTimeStamps.get(st.name());
                if (value != null) {
                    result.put(st.getKey(), String.valueOf(value));
                }
            }
        }
        return result;
    }

    /**
     * @param pMetadata metadata holding time stamps under their keys, may be null.
     * @return the time stamps found (a value that does not parse counts as missing), null when
     *         pMetadata is null.
     */
    public static StatTimes fromMetaData(Map<String, Object> pMetadata) {
        if (pMetadata == null) {
            return null;
        }
        return new StatTimes(get(pMetadata, StdTimeStamps.CREATION), get(pMetadata, StdTimeStamps.MODIFICATION),
                get(pMetadata, StdTimeStamps.ACCESS));
    }

    private static Long get(Map<String, Object> pMetadata, StdTimeStamps pStamp) {
        Object value = pMetadata.get(pStamp.getKey());
        try {
            return value == null ? null : Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
