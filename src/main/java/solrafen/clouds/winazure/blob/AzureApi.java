package solrafen.clouds.winazure.blob;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

public enum AzureApi {
	/** Block blob interface. */
	BLOCK,
	
	/** Page blob interface. */
	PAGE;
	
	public enum PageLengthVerificationMethod {
		/** Don't verify page length. */
		NONE,
		
		/** Verify page length from meta-data. */
		META_DATA,
		
		/** Full page length verification. */
		FULL
	}

	@JsonCreator
	public static AzureApi fromString(final String pValue) {
		// Locale.US keeps uppercasing locale-independent. Matching ignores case, so "page" gives
		// PAGE. An unknown value throws IllegalArgumentException.
		return AzureApi.valueOf(pValue.toUpperCase(Locale.US));
	}
}
