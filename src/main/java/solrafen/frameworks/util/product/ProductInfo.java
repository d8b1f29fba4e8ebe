package solrafen.frameworks.util.product;

/**
 * Name and version of the running product, from the jar manifest (Implementation-Title and
 * Implementation-Version) of the code that holds this class.
 */
public class ProductInfo {

    private static final ProductInfo sInstance = create();

    private final String mName;
    private final String mVersion;

    private ProductInfo(String pName, String pVersion) {
        mName = pName;
        mVersion = pVersion;
    }

    private static ProductInfo create() {
        Package p = ProductInfo.class.getPackage();
        return p == null || p.getImplementationTitle() == null ? null
                : new ProductInfo(p.getImplementationTitle(), p.getImplementationVersion());
    }

    /**
     * @return the product info, null when the code does not run from a jar with a manifest title.
     */
    public static ProductInfo getProductInfo() {
        return sInstance;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the version without its qualifier: "1.0.0-SNAPSHOT" gives "1.0.0".
     */
    public String getShortVersion() {
        return mVersion == null ? null : mVersion.split("-", 2)[0];
    }
}
