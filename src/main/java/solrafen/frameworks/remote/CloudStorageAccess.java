package solrafen.frameworks.remote;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.util.HashMap;
import java.util.Objects;

/**
 * How to reach a cloud storage: a Jackson bean with snake_case property names, read from an access
 * URI by {@link CloudStorageAccessParser}. Subclasses add their credentials and settings.
 */
public class CloudStorageAccess {

    /** Binds accesses to and from JSON. */
    static final ObjectMapper sMapper = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    private String mType;

    /** The bucket (or container) the access is bound to, if any. */
    protected String mBucket;

    /**
     * @return the type id the access was read with.
     */
    protected String getType() {
        return mType;
    }

    public void setType(String pType) {
        mType = pType;
    }

    /**
     * Checks the access once it is read. Nothing to check here.
     *
     * @throws IllegalStateException when the access is not usable.
     */
    protected void validate() throws IllegalStateException {
    }

    protected void illegal(String pMessage) {
        throw new IllegalStateException(pMessage);
    }

    protected static boolean isEmpty(String pValue) {
        return pValue == null || pValue.trim().isEmpty();
    }

    /**
     * Masks the secrets of the access's map form before it is shown. Nothing to mask here.
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap) {
        return pMap;
    }

    /**
     * The access as a map, through {@link #toSafeMap(HashMap)}.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName()
                + toSafeMap(sMapper.convertValue(this, new TypeReference<HashMap<String, Object>>() {}));
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mBucket);
    }

    @Override
    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (pOther == null || getClass() != pOther.getClass()) {
            return false;
        }
        CloudStorageAccess other = (CloudStorageAccess) pOther;
        return Objects.equals(mType, other.mType) && Objects.equals(mBucket, other.mBucket);
    }
}
