/*
 * Holds an Azure blob storage access configuration that Jackson builds from a "type" property with
 * five aliases, mapped to key, SAS, block or page subclasses. The nested credentials object picks
 * key or shared-access-URL credentials from its own "type" ("key" or "sas"). validate checks the
 * alias and then hands off to the credentials' validate, which throws IllegalStateException on
 * missing or malformed fields. toSafeMap masks secrets in a map holding a "credentials" sub-map,
 * and equals/hashCode combine api, credentials and endpoint with the superclass result.
 */
package solrafen.clouds.winazure.blob;

import solrafen.frameworks.remote.CloudStorageAccess;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.soyatec.windowsazure.authenticate.Base64;

/**
 * visible = true lets the "type" value also reach the object's own type property, which validate
 * reads through getType.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.PROPERTY,
		property = "type",
		visible = true
)
@JsonSubTypes({
	// Both SAS spellings map to AzureSasAccess, so legacy and current configurations deserialize
	// the same way; plain "azure" selects the key-based subclass.
	@JsonSubTypes.Type(
			value = AzureAccess.AzureKeyAccess.class,
			name = AzureAccess.ALIAS),
	@JsonSubTypes.Type(
			value = AzureAccess.AzureSasAccess.class,
			name = AzureAccess.SAS_LEGACY_ALIAS),
	@JsonSubTypes.Type(
			value = AzureAccess.AzureSasAccess.class,
			name = AzureAccess.SAS_ALIAS),
	@JsonSubTypes.Type(
			value = AzureAccess.AzureBlockAccess.class,
			name = AzureAccess.BLOCK_ALIAS),
	@JsonSubTypes.Type(
			value = AzureAccess.AzurePageAccess.class,
			name = AzureAccess.PAGE_ALIAS),
})
@SuppressWarnings("unused")
public class AzureAccess extends CloudStorageAccess {

	/**
	 * Alias for interface.
	 */
	public static final String ALIAS = "azure";

	/**
	 * Legacy alias for shared access signature.
	 */
	public static final String SAS_LEGACY_ALIAS = "azure_sas";

	/**
	 * Alias for shared access signature.
	 */
	public static final String SAS_ALIAS = "azure-sas";

	/**
	 * Alias for block interface.
	 */
	public static final String BLOCK_ALIAS = "azure-block";

	/**
	 * Alias for page interface.
	 */
	public static final String PAGE_ALIAS = "azure-page";

	/**
	 * Aliases.
	 */
	public static final String[] URI_ALIASES = {ALIAS, SAS_ALIAS, BLOCK_ALIAS, PAGE_ALIAS};

	/**
	 * Aliases.
	 */
	public static final String[] ALIASES = {ALIAS, SAS_LEGACY_ALIAS, SAS_ALIAS, BLOCK_ALIAS, PAGE_ALIAS};

	/**
	 * Check if {@code pValue} is a valid Azure alias.
	 * @param pValue Alias to check.
	 * @return {@code true} if {@code pValue} is a valid alias.
	 */
	public static boolean isAlias(final String pValue) {
		// Linear scan over ALIASES, so the legacy "azure_sas" also counts as valid; a null pValue
		// yields false because equals is called on the constants.
		for (final String s : ALIASES) {
			if (s.equals(pValue)) {
				return true;
			}
		}
		return false;
	}

	// TYPE_KEY and TYPE_SAS name the credential subtypes; KEY, SHARED_ACCESS_SIGNATURE and
	// SHARED_ACCESS_URL are the sub-map entries that toSafeMap masks.
	private static final String TYPE_KEY  = "key";
	private static final String TYPE_SAS  = "sas";
	static final String KEY = "key";
	static final String SHARED_ACCESS_SIGNATURE = "shared_access_signature";
	static final String SHARED_ACCESS_URL = "shared_access_url";

	// Returned in place of the input when it is null or has no "sig=" parameter, so an
	// unrecognised URL is not echoed back.
	private static final String UNKNOWN_SAS = "?????";
	/** Masks the signature value of a shared access url. */
	private static String toSafeSharedUrl(final String pSas) {
		if (pSas == null) {
			return UNKNOWN_SAS;
		}
		final int ndx = pSas.indexOf("sig=");
		if (ndx < 0) {
			return UNKNOWN_SAS;
		}
		// The search starts at the signature, so only the '&' ending it counts; when sig is the
		// last parameter, end is -1 and the tail stays empty.
		final int end = pSas.indexOf('&', ndx);
		String send = "";
		if (end > 0) {
			send = pSas.substring(end, pSas.length());
		}
		return pSas.substring(0, ndx + 4)+"xxxxx"+send;
	}

	public String getStorageEndpoint() {
		return mStorageEndpoint;
	}

	public void setStorageEndpoint(final String pStorageEndpoint) {
		mStorageEndpoint = pStorageEndpoint;
	}

	public AzureCredentials getCredentials() {
		return mCredentials;
	}

	public void setCredentials(final AzureCredentials pCredentials) {
		mCredentials = pCredentials;
	}

	public AzureApi getApi() {
		return mApi;
	}

	public void setApi(final AzureApi pApi) {
		mApi = pApi;
	}

	// Accepts any of the five aliases, unlike the block and page subclasses, which each require
	// their own; missing credentials throw before any credential check.
	protected void validate() throws IllegalStateException {
		if (!isAlias(getType())) {
			illegal("Illegal type ["+getType()+"]. Expecting ["+ALIAS+"]");
		}
		if (mCredentials == null) {
			throw new IllegalStateException("No credentials defined.");
		}
		// Field checks depend on the concrete credential type; the base implementation does
		// nothing.
		mCredentials.validate();
	}

	// Credentials choose their subclass from their own "type" property; with visible set, the
	// value also lands in mType, which equals and hashCode include.
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.NAME,
			include = JsonTypeInfo.As.PROPERTY,
			property = "type",
			visible = true
	)
	@JsonSubTypes({
		@JsonSubTypes.Type(value = AzureKeyCredentials.class, name = AzureAccess.TYPE_KEY),
		@JsonSubTypes.Type(value = AzureSasCredentials.class, name = AzureAccess.TYPE_SAS),
	})
	public static abstract class AzureCredentials {
		// The only field in the base equals and hashCode; subclasses fold their own fields on top.
		private String mType;
		/** Account Name */
		public abstract String getAccount();
		/**
		 * @return Configuration type.
		 */
		public String getType() {
			return mType;
		}
		/**
		 * @param pType Configuration type.
		 */
		public void setType(final String pType) {
			mType = pType;
		}

		/** The access key. */
		@JsonIgnore
		abstract String getAsAccessKey();

		/**
		 * Validate definition.
		 * A Runtime exception is thrown if invalid.
		 */
		void validate() {
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mType == null) ? 0 : mType.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison keeps key and SAS credentials from ever comparing equal, even
			// with the same type.
			if (getClass() != obj.getClass())
				return false;
			final AzureCredentials other = (AzureCredentials) obj;
			if (mType == null) {
				if (other.mType != null)
					return false;
			} else if (!mType.equals(other.mType))
				return false;
			return true;
		}
	}

	// Id.NONE here means that where AzureKeyCredentials is the declared type, as in
	// AzureKeyAccess.setCredentials, Jackson reads it without a type id.
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	public static class AzureKeyCredentials extends AzureCredentials {
		/**
		 * Separate from AzureAccess's own endpoint field; each takes part in its own class's
		 * equals.
		 */
		private String mStorageEndpoint;
		private String mAccount;
		private String mKey;
		public String getKey() {
			return mKey;
		}
		public void setKey(final String pKey) {
			mKey = pKey;
		}
		/**
		 * For key credentials, the account key itself serves as the access key.
		 */
		@Override
		@JsonIgnore
		String getAsAccessKey() {
			return getKey();
		}
		public String getStorageEndpoint() {
			return mStorageEndpoint;
		}
		public void setStorageEndpoint(final String pStorageEndpoint) {
			this.mStorageEndpoint = pStorageEndpoint;
		}
		@Override
		public String getAccount() {
			return mAccount;
		}
		public void setAccount(final String pAccount) {
			mAccount = pAccount;
		}
		@Override
		void validate() {
			// Account and key are both required; the endpoint is optional and is not checked.
			if (isEmpty(mAccount)) {
				throw new IllegalStateException("No account provided.");
			}
			if (isEmpty(mKey)) {
				throw new IllegalStateException("No key provided.");
			}
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((mAccount == null) ? 0 : mAccount.hashCode());
			result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
			result = prime * result + ((mStorageEndpoint == null) ? 0 : mStorageEndpoint.hashCode());
			return result;
		}
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			final AzureKeyCredentials other = (AzureKeyCredentials) obj;
			if (mAccount == null) {
				if (other.mAccount != null)
					return false;
			} else if (!mAccount.equals(other.mAccount))
				return false;
			if (mKey == null) {
				if (other.mKey != null)
					return false;
			} else if (!mKey.equals(other.mKey))
				return false;
			if (mStorageEndpoint == null) {
				if (other.mStorageEndpoint != null)
					return false;
			} else if (!mStorageEndpoint.equals(other.mStorageEndpoint))
				return false;
			return true;
		}
	}

	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	public static class AzureSasCredentials extends AzureCredentials {
		/**
		 * Has no setter and its getter is ignored by Jackson, so it only caches the account
		 * derived from the URL.
		 */
		private String mAccount;
		private String mSharedAccessUrl;
		@JsonIgnore
		@Override
		public String getAccount() {
			// The account is the first host label, e.g. "acct.blob.host" gives "acct", cached
			// after the first call; validate should pass first, since a null URL or a host without
			// '.' throws here.
			if (mAccount == null) {
				final URI uri = URI.create(mSharedAccessUrl);
				mAccount = uri.getHost().substring(0, uri.getHost().indexOf('.'));
			}
			return mAccount;
		}
		/**
		 * Both property pairs read and write the same field, so either JSON name fills it and the
		 * one read last wins.
		 */
		public String getSharedAccessSignature() {
			return mSharedAccessUrl;
		}
		public void setSharedAccessSignature(final String pSharedAccessSignature) {
			mSharedAccessUrl = pSharedAccessSignature;
		}
		public String getSharedAccessUrl() {
			return mSharedAccessUrl;
		}
		public void setSharedAccessUrl(final String pSharedAccessUrl) {
			mSharedAccessUrl = pSharedAccessUrl;
		}
		@JsonIgnore
		@Override
		String getAsAccessKey() {
			// The access key is the Base64 of the raw, still percent-encoded query string, i.e.
			// the token part of the URL, as UTF-8 bytes.
			final URI uri = URI.create(mSharedAccessUrl);
			return Base64.encode(uri.getRawQuery().getBytes(StandardCharsets.UTF_8));
		}
		@Override
		void validate() {
			// Checks run in order: presence, "sig=" parameter, URI syntax, then a dotted host;
			// error messages pass the URL through toSafeSharedUrl so the signature is masked.
			if (isEmpty(mSharedAccessUrl)) {
				throw new IllegalStateException("No shared url provided.");
			}
			if (mSharedAccessUrl.indexOf("sig=") < 0) {
				throw new IllegalStateException("No signature in shared url.");
			}
			URI uri = null;
			try {
				uri = URI.create(mSharedAccessUrl);
			} catch (final Exception e) {
				throw new IllegalStateException("shared url is not valid ["+toSafeSharedUrl(mSharedAccessUrl)+"]");
			}
			// A dot is required because getAccount takes the text before the first dot as the
			// account name.
			if (uri.getHost() == null || uri.getHost().indexOf('.') < 0) {
				throw new IllegalStateException("No account in shared url ["+toSafeSharedUrl(mSharedAccessUrl)+"]");
			}
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			// mAccount is left out of hashing and equality because it is derived from the URL.
			result = prime * result + ((mSharedAccessUrl == null) ? 0 : mSharedAccessUrl.hashCode());
			return result;
		}
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			final AzureSasCredentials other = (AzureSasCredentials) obj;
			if (mSharedAccessUrl == null) {
				if (other.mSharedAccessUrl != null)
					return false;
			} else if (!mSharedAccessUrl.equals(other.mSharedAccessUrl))
				return false;
			return true;
		}
	}

	// Narrows getCredentials by casting; the @JsonProperty setter makes Jackson bind "credentials"
	// as AzureSasCredentials for this subclass.
	@SuppressWarnings("ucd")
	public static class AzureSasAccess extends AzureAccess {
		@Override
		public AzureSasCredentials getCredentials() {
			return (AzureSasCredentials) super.getCredentials();
		}
		@JsonProperty("credentials")
		public void setCredentials(final AzureSasCredentials pCreds) {
			super.setCredentials(pCreds);
		}
	}

	@SuppressWarnings("ucd")
	public static class AzureKeyAccess extends AzureAccess {
		/**
		 * The container name is kept in the inherited mBucket field.
		 */
		protected String getContainer() {
			return mBucket;
		}

		protected void setContainer(final String pContainer) {
			mBucket = pContainer;
		}
		@Override
		public AzureKeyCredentials getCredentials() {
			return (AzureKeyCredentials) super.getCredentials();
		}
		@JsonProperty("credentials")
		public void setCredentials(final AzureKeyCredentials pCreds) {
			super.setCredentials(pCreds);
		}
	}

	public static class AzureBlockAccess extends AzureAccess {

		/**
		 * Fixes the api to BLOCK at construction, so the JSON need not supply it.
		 */
		public AzureBlockAccess() {
			setApi(AzureApi.BLOCK);
		}

		@Override
		protected void validate() throws IllegalStateException {
			// Only "azure-block" passes here, unlike the base validate, which accepts every alias.
			if (!BLOCK_ALIAS.equals(getType())) {
				illegal("Illegal type ["+getType()+"]. Expecting ["+BLOCK_ALIAS+"]");
			}
			if (getCredentials() == null) {
				throw new IllegalStateException("No credentials defined.");
			}
			getCredentials().validate();
		}
	}

	public static class AzurePageAccess extends AzureAccess {

		/**
		 * Fixes the api to PAGE at construction, so the JSON need not supply it.
		 */
		public AzurePageAccess() {
			setApi(AzureApi.PAGE);
		}

		@Override
		protected void validate() throws IllegalStateException {
			if (!PAGE_ALIAS.equals(getType())) {
				illegal("Illegal type ["+getType()+"]. Expecting ["+PAGE_ALIAS+"]");
			}
			if (getCredentials() == null) {
				throw new IllegalStateException("No credentials defined.");
			}
			getCredentials().validate();
		}
	}

	// Credentials, api and endpoint are the state this class adds; all three take part in equals
	// and hashCode.
	private AzureCredentials mCredentials;
	private AzureApi         mApi;

	private String       mStorageEndpoint;

	// Edits the credentials sub-map in place and returns the same map: the key becomes "xxxxx" and
	// SAS values get their signature masked; that entry must be a Map with String SAS values, or
	// the casts throw ClassCastException.
	protected HashMap<String, Object> toSafeMap(final HashMap<String, Object> pMap) {
		if (pMap.get("credentials") != null) {
			final Map<String, Object> creds = (Map<String, Object>) pMap.get("credentials");
			if (creds.get(KEY) != null) {
				creds.put(KEY, "xxxxx");
			}
			if (creds.get(SHARED_ACCESS_SIGNATURE) != null) {
				creds.put(SHARED_ACCESS_SIGNATURE, toSafeSharedUrl((String) creds.get(SHARED_ACCESS_SIGNATURE)));
			}
			if (creds.get(SHARED_ACCESS_URL) != null) {
				creds.put(SHARED_ACCESS_URL, toSafeSharedUrl((String) creds.get(SHARED_ACCESS_URL)));
			}
		}
		return pMap;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mApi == null) ? 0 : mApi.hashCode());
		result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
		result = prime * result + ((mStorageEndpoint == null) ? 0 : mStorageEndpoint.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// Superclass fields are compared first, then the exact class, so a block and a page access
		// with the same fields are not equal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AzureAccess other = (AzureAccess) obj;
		// Identity comparison suffices because mApi holds enum constants or null.
		if (mApi != other.mApi)
			return false;
		if (mCredentials == null) {
			if (other.mCredentials != null)
				return false;
		} else if (!mCredentials.equals(other.mCredentials))
			return false;
		if (mStorageEndpoint == null) {
			if (other.mStorageEndpoint != null)
				return false;
		} else if (!mStorageEndpoint.equals(other.mStorageEndpoint))
			return false;
		return true;
	}
}
