/*
 * Holds the central property names for the Azure blob client, each paired with a _DEF default,
 * covering endpoint, HTTPS, listing, retry backoff, partial-upload locking, leases and browse
 * behaviour, along with byte-size units, shared-access-signature query names and the metadata keys
 * written on blobs.
 */
package solrafen.clouds.winazure.blob;

public interface AzureConstants {

  String AZU_ACCESS_PROPERTIES = "as_azu.properties";
  String AZU_ACCESS_ID_PROP = "azu.accessId";
  String AZU_SECRET_KEY_PROP = "azu.secretKey";

  String BLOB_DEFAULT_HOST_NAME = "blob.core.windows.net";
  String WINAZURE_PROPERTIES_FILENAME = "azure.properties";
  String BLOB_DEFAULT_CONTENT_TYPE = "application/octet-stream";

  /**
   * Byte units: KB is 1024, MB is 1,048,576 and GB is 1,073,741,824, which still fits in an int.
   */
  int KB = 1024;
  int MB = KB * KB;
  int GB = KB * MB;
  /**
   * Computed in long because GB times 1024 is 1,099,511,627,776, which overflows int.
   */
  long TB = ((long) GB) * KB;

  String AS_URI_PATH_STYLE_PROP = "solrafen.azure.uri.path-style";
  boolean AS_URI_PATH_STYLE_DEF = false;

  String AS_USE_HTTPS_ONLY_PROP = "solrafen.azure.https-only";
  boolean AS_USE_HTTPS_ONLY_DEF = true;

  String AS_END_POINT_HOST_PROP = "solrafen.azure.endpoint.host";
  /**
   * By default the endpoint host is the public blob service host.
   */
  String AS_END_POINT_HOST_DEF = BLOB_DEFAULT_HOST_NAME;

  String AS_END_POINT_HTTP_PORT_PROP = "solrafen.azure.endpoint.http.port";
  /**
   * The standard HTTP and HTTPS ports are the defaults.
   */
  int AS_END_POINT_HTTP_PORT_DEF = 80;

  String AS_END_POINT_HTTPS_PORT_PROP = "solrafen.azure.endpoint.https.port";
  int AS_END_POINT_HTTPS_PORT_DEF = 443;

  String AS_UPLOAD_LIVE_MD5_PROP = "solrafen.azure.upload.live-md5";
  boolean AS_UPLOAD_LIVE_MD5_DEF = false;

  String AS_CHECK_CONTAINER_STATUS_PROP =
    "solrafen.azure.check-container-status";
  /**
   * The default is stored as the plain string "NONE".
   */
  String AS_CHECK_CONTAINER_STATUS_DEF = "NONE";

  String AS_LIST_CHUNK_SIZE_PROP = "solrafen.azure.list.chunk-size";
  int AS_LIST_CHUNK_SIZE_DEF = 1000;

  String AS_JOB_MAX_RETRY_COUNT_PROP = "solrafen.azure.job.max-retry-count";
  /**
   * By default a failing job is retried up to 15 times.
   */
  int AS_JOB_MAX_RETRY_COUNT_DEF = 15;

  String AS_JOB_RETRY_BACKOFF_POLICY_PROP =
    "solrafen.azure.job.retry.backoff.policy";
  String AS_JOB_RETRY_BACKOFF_POLICY_DEF = "EXPONENTIAL";

  String AS_JOB_RETRY_BACKOFF_MIN_PROP = "solrafen.azure.job.backoff.min";
  int AS_JOB_RETRY_BACKOFF_MIN_DEF = 3000;

  String AS_JOB_RETRY_BACKOFF_MAX_PROP = "solrafen.azure.job.backoff.max";
  int AS_JOB_RETRY_BACKOFF_MAX_DEF = 90000;

  String AS_JOB_RETRY_BACKOFF_PERIOD_PROP = "solrafen.azure.job.backoff.period";
  int AS_JOB_RETRY_BACKOFF_PERIOD_DEF = 30000;

  String AS_AZURE_API_PROP = "solrafen.azure.api";
  /**
   * The default is stored as the name of an AzureApi constant, so a configured value must match a
   * constant name.
   */
  String AS_AZURE_API_DEF = AzureApi.BLOCK.name();

  /**
   * Determining the e2e length of uploaded Azure page blobs.
   */
  String AS_AZURE_PAGE_API_LENGTH_VERIFICATION_METHOD_PROP =
    "solrafen.azure.page-api.length-verification-method";
  /**
   * This default is likewise the name of a PageLengthVerificationMethod constant.
   */
  String AS_AZURE_PAGE_API_LENGTH_VERIFICATION_METHOD_DEF =
    AzureApi.PageLengthVerificationMethod.META_DATA.name();

  /**
   * The wait for lock timeout for partial block uploads.
   */
  String AS_PARTIAL_LOCK_TIMEOUT_PROP = "solrafen.azure.partial.lock-timeout";
  long AS_PARTIAL_LOCK_TIMEOUT_DEF = 120000;

  /**
   * The wait for lock wait interval for partial block uploads.
   */
  String AS_PARTIAL_LOCK_WAIT_PROP = "solrafen.azure.partial.lock-wait";
  long AS_PARTIAL_LOCK_WAIT_DEF = 500;

  /**
   * The default duration in which a lock on either a block blob, a page blob,
   * or a container is held.
   */
  String AS_BLOB_LEASE_DEFAULT_DURATION_PROP = "solrafen.azure.lock-duration";
  int AS_BLOB_LEASE_DEFAULT_DURATION_DEF = 60;

  String AS_BROWSE_MAX_THREAD_COUNT_PROP = "solrafen.azure.browse.max-thread";
  int AS_BROWSE_MAX_THREAD_COUNT_DEF = 15;

  String AS_BROWSE_PARTIAL_EXT_PROP = "solrafen.azure.browse.partial.ext";
  /**
   * Default extension that marks partial uploads, which AzureBrowseSession strips and tests keys
   * against.
   */
  String AS_BROWSE_PARTIAL_EXT_DEF = ".partial";

  /**
   * These keys use the "solrafen.session" prefix rather than "solrafen.azure".
   */
  String AS_BROWSE_MKDIR_ALLOWED_PROP = "solrafen.session.browse.mkdir.allowed";
  boolean AS_BROWSE_MKDIR_ALLOWED_DEF = true;

  String AS_SYMLINK_SUPPORT_PROP = "solrafen.session.support.symlink";
  boolean AS_SYMLINK_SUPPORT_DEF = false;

  /**
   * Query parameters specified in the URI for shared signature authorization.
   */
  String SAS_SIGNED_VERSION_PROP = "sv";
  /**
   * These names must match the Azure shared access signature query parameters exactly.
   */
  String SAS_SIGNED_RESOURCE_PROP = "sr";
  String SAS_SIGNED_START_PROP = "st";
  String SAS_SIGNED_EXPIRY_PROP = "se";
  String SAS_SIGNED_PERMISSIONS_PROP = "sp";
  String SAS_SIGNED_IDENTIFIER_PROP = "si";
  String SAS_SIGNED_SIGNATURE_PROP = "sig";

  /**
   * Metadata names written onto blobs; renaming any of them stops earlier blobs from being matched
   * by these keys.
   */
  String AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY =
    "SolrafenMultipartLcb";
  String AS_META_CONTENT_LENGTH = "SolrafenContentLength";
  String AS_META_TRANSFER_ID_KEY = "SolrafenTransferId";
  String AS_META_MARKER_KEY = "SolrafenTransfer";
}
