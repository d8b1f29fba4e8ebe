/*
 * Adapts the generic bucket-and-key browse session to Azure blob storage. It supplies the
 * blob-specific factories, accessors, permissions and timestamps that the base class calls, and it
 * maps Azure storage exceptions onto browse error codes. Work is delegated to the wrapped
 * AzureSession, whose service config decides whether mkdir, symlinks and copy are offered. Blobs
 * whose key carries the partial-upload extension are special-cased: a stat reports a length
 * derived from the uncommitted blocks of the target blob rather than the stored length. Bulk
 * deletes are split into batches of up to 50, each batch is submitted as a job on the browse
 * executor, and the call then waits on all of them through WaitForAll.
 */
package solrafen.clouds.winazure.blob;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.clouds.winazure.blob.azure4j.MetaData;
import solrafen.clouds.winazure.blob.job.CopyOrMove;
import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.CallableJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForAll;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.BlobType;
import org.soyatec.windowsazure.blob.IBlobContainer;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IBlock;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.blob.IListBlocksResult;
import org.soyatec.windowsazure.blob.internal.BlobProperties;
import org.soyatec.windowsazure.error.StorageErrorCode;
import org.soyatec.windowsazure.error.StorageException;

public class AzureBrowseSession
  extends
    S3BaseBrowseSession<IBlobContainer, IBlobProperties, StorageException> {

  private static final Logger sLog =
    LoggerFactory.getLogger(AzureBrowseSession.class);

  /**
   * Marker name appended by getNewFolderRealPath; taking it from AzureSession keeps both classes
   * using the same folder marker.
   */
  private static final String SOLRAFEN_FOLDER_SUFFIX =
    AzureSession.SOLRAFEN_FOLDER_SUFFIX;

  /**
   * Upper bound on files per BatchDelete; for example, 120 files give batches of 50, 50 and 20.
   */
  private static final int DEFAULT_BATCH_DELETE_SIZE = 50;

  public AzureBrowseSession(final AzureSession pSession) {
    this(pSession, false);
  }

  public AzureBrowseSession(final AzureSession pSession,
                            final boolean pUseSharedExeSession) {
    super(pSession, pUseSharedExeSession);
  }

  @Override
  protected AzureSession getSession() {
    // The cast cannot fail, because both constructors accept only an AzureSession.
    return (AzureSession) super.getSession();
  }

  /**
   * deleteObjects submits its batch jobs to this executor.
   */
  protected JobExecutor getBrowseExecutor() {
    return getSession().getOrCreateBrowseExecutor();
  }

  public boolean isSymlinkSupported() {
    return getSession().getServiceConfig().isSymlinkSupport();
  }

  protected <V> V executeWithRetry(final Callable<V> pCall) throws Exception {
    return getSession().executeWithRetry(pCall);
  }

  /**
   * Checks run in a fixed order. Authentication error codes and HTTP 401/403 come first, then
   * not-found codes and 404. After that, a BrowseException cause is returned unwrapped and a
   * host-connect failure becomes CONNECT_TIMED_OUT. Any other StorageException becomes
   * SESSION_OPERATION_ERROR, and non-storage exceptions go to the base class.
   */
  @Override
  protected BrowseException toBrowseException(final String pMsg,
                                              final Exception pE) {
    if (sLog.isDebugEnabled()) {
      sLog.debug("For <" + pMsg + "> handling exception " + pE);
    }
    if (pE instanceof StorageException) {
      final StorageException e = (StorageException) pE;
      String msg = e.getMessage();
      if (sLog.isDebugEnabled()) {
        sLog.debug("StorageException with error code: " + e.getErrorCode()
          + ", status code: " + e.getStatusCode());
      }
      if (e.getErrorCode() == StorageErrorCode.AccessDenied
          || e.getErrorCode() == StorageErrorCode.AccountNotFound
          || e.getErrorCode() == StorageErrorCode.AuthenticationFailure
          || e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED
          || e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
        return new BrowseException(
          BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, "Access denied or authentication failure: "
            + msg, e);
      }
      if (e.getErrorCode() == StorageErrorCode.ContainerNotFound
          || e.getErrorCode() == StorageErrorCode.BlobNotFound
          || e.getErrorCode() == StorageErrorCode.ResourceNotFound
          || e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
        return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
          "File or Directory not found.", e);
      }
      if (e.getCause() instanceof BrowseException) {
        return (BrowseException) e.getCause();
      }
      if (e.getCause() instanceof HttpHostConnectException) {
        return new BrowseException(BrowseErrCode.CONNECT_TIMED_OUT, e.getCause()
                                                                     .getMessage(),
          e);
      }
      // When the storage exception has no message, the fallback keeps the operation name and the
      // exception text so the error stays traceable.
      if (null == msg) {
        msg = "Service Exception in " + pMsg + ": " + e;
      }
      return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, msg,
        e);
    }
    return super.toBrowseException(pMsg, pE);
  }

  /**
   * Keys ending in the partial extension are first fetched directly as blob properties. If that
   * returns null, or for any other key, the base class check decides. A failure in the direct
   * lookup is converted and thrown instead of falling through.
   */
  @Override
  protected IBlobProperties fileExists(String pBucket, String pPath,
                                       final boolean pMeta)
    throws BrowseException {
    if (pPath.endsWith(getSession().getPartialExt())) {
      try {
        IBlobProperties result =
          getSession().getObjectProperties(pBucket, pPath);
        if (result != null) {
          return result;
        }
      } catch (Exception e) {
        throw toBrowseException("fileExists", e);
      }
    }
    return super.fileExists(pBucket, pPath, pMeta);
  }

  /**
   * Builds a colon-separated capability list. For example, with copy supported, mkdir allowed and
   * symlinks off, the result is "as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir".
   */
  public String remoteInfo(final URI pUri) throws BrowseException {
    String result =
      (getSession().isCopySupported() ? "as_ls:as_rm:as_mv(file):as_cp(file):as_du"
        : "as_ls:as_rm:as_du");
    if (getSession().getServiceConfig().isMkdirAllowed()) {
      result += ":as_mkdir";
    }
    return result + (isSymlinkSupported() ? ":as_lnk" : "");
  }

  @Override
  public boolean remoteMkdir(final URI pURI, final boolean pCreateParents,
                             final StatTimes pStamps) throws BrowseException {
    // With mkdir disabled the call reports success without creating anything, so callers that
    // create parents do not fail.
    if (!getSession().getServiceConfig().isMkdirAllowed()) {
      return true;
    }
    return super.remoteMkdir(pURI, pCreateParents, pStamps);
  }

  /**
   * For example, "a/b" and "a/b/" both become "a/b/" followed by the folder suffix. A null or
   * empty path throws IllegalArgumentException.
   */
  protected String getNewFolderRealPath(String path) {
    if (path == null || path.length() == 0) {
      throw new IllegalArgumentException("Null or empty path not allowed."
        + " Received: " + path);
    }
    if (path.charAt(path.length() - 1) != '/') {
      path += '/';
    }
    path += SOLRAFEN_FOLDER_SUFFIX;
    return path;
  }

  /**
   * Only non-directory blobs whose key is a partial file name are adjusted; null, directories and
   * ordinary blobs are returned untouched.
   */
  @Override
  protected IBlobProperties fileStat(final IBlobProperties pFile)
    throws BrowseException {
    if (pFile == null || isDirectory(pFile)
      || !getSession().isPartialFileName(getKey(pFile))) {
      return pFile;
    }
    final String keyPartial = getKey(pFile);
    try {
      // Strips the partial extension; with the default ".partial", the key "data.bin.partial"
      // becomes "data.bin".
      final String key =
        keyPartial.substring(0, keyPartial.length()
          - getSession().getPartialExt().length());
      final boolean isBlock =
        BlobType.BlockBlob == pFile.getBlobType();
      final Browsable.BucketAndKey bn =
        getSession().getBucketAndKey(pFile.getUri(), false, false);
      final String bucket = bn.getBucket();
      // Looks up the blob under the stripped key in the same container, as a block or page blob to
      // match the partial's own blob type.
      final Object o =
        isBlock ? getSession().getBlockBlob(bucket, null, null, key) : getSession()
          .getPageBlob(bucket, null, null, key);
      List<IBlock> blocks = null;
      if (isBlock) {
        // Only uncommitted blocks count. If there are none, the partial keeps its stored length.
        final IListBlocksResult iblocks =
          getSession().listBlocks((IBlockBlob) o, false, true);
        if (iblocks != null) {
          blocks = iblocks.getUncommittedBlocks();
        }
        if (blocks == null || blocks.size() == 0) {
          return pFile;
        }
      }
      // Page blobs reach here with null blocks. The lowest contiguous byte of the upload becomes
      // the reported content length, and the cast requires pFile to be a BlobProperties instance.
      final MultipartUpload started =
        new MultipartUpload("file-stat", bucket, key, null, blocks, -1, isBlock);
      ((BlobProperties) pFile).setContentLength(started.getLowestContiguousByte());
    } catch (Exception e) {
      BrowseException ex = toBrowseException("fileStat", e);
      // A not-found or missing-parent error during this lookup leaves the stat result unchanged
      // instead of failing it; every other error is rethrown.
      if (ex.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY
        || ex.getBrowseErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY) {
        return pFile;
      }
      throw ex;
    }
    return pFile;
  }

  public String remoteDf(final URI pUri) throws BrowseException {
    // Free-space queries are not answered; the result is always null.
    return null;
  }

  /**
   * Returns the Content-MD5 property stored on the blob. The not-found BrowseException raised
   * inside the try is also routed through handleException, and null is returned only if that call
   * returns normally.
   */
  public String remoteMd5sum(final URI pUri) throws BrowseException {
    final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, false);
    try {
      final IBlobProperties result =
        getSession().getObjectProperties(bn.getBucket(), bn.getKey());
      if (result == null) {
        throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
          "No such file or directory: " + pUri.getPath());
      }
      return result.getContentMD5();
    } catch (Exception e) {
      handleException("remoteMd5sum", e);
    }
    return null;
  }

  /**
   * The bucket argument is not used; ensureDirectory gives the name a trailing slash so it reads
   * as a directory.
   */
  @Override
  protected IBlobProperties newDirectory(String pBucket, String pKey) {
    IBlobProperties dest = new BlobProperties(pKey);
    ensureDirectory(dest);
    return dest;
  }

  @Override
  protected IBlobProperties[]
    newObjectArray(IBlobProperties pFile) {
    return new IBlobProperties[]{pFile};
  }

  /**
   * Prepends pFile; for example, A with [B, C] gives [A, B, C], and a null or empty array gives
   * [A].
   */
  @Override
  protected IBlobProperties[]
    newObjectArray(IBlobProperties pFile, IBlobProperties[] pFiles) {
    if (pFiles == null || pFiles.length == 0) {
      return new IBlobProperties[]{pFile};
    }
    final IBlobProperties[] result =
      new IBlobProperties[pFiles.length + 1];
    result[0] = pFile;
    System.arraycopy(pFiles, 0, result, 1, pFiles.length);
    return result;
  }

  @Override
  protected IBlobProperties newObject(String pKey) {
    return new BlobProperties(pKey);
  }

  @Override
  protected String getKey(IBlobProperties pFile) {
    return pFile.getName();
  }

  /**
   * Directories and files share one rule: 0444 when the session may not write, otherwise 0666.
   */
  protected int getDirectoryPermissions(String pPath) {
    if (!getSession().isWriteAllowed()) {
      return 0444;
    }
    return 0666;
  }

  @Override
  protected int getPermissions(IBlobProperties pFile) {
    if (!getSession().isWriteAllowed()) {
      return 0444;
    }
    return 0666;
  }

  /**
   * Directories are recognised by a trailing slash on the name, and only BlobProperties instances
   * are renamed to add one.
   */
  @Override
  protected void ensureDirectory(IBlobProperties pObject) {
    if (pObject instanceof BlobProperties
      && pObject.getName().charAt(pObject.getName().length() - 1) != '/') {
      ((BlobProperties) pObject).setName(pObject.getName() + '/');
    }
  }

  @Override
  protected long getLastModifiedTime(IBlobProperties pFile) {
    final Date lmt = pFile.getLastModifiedTime();
    // A blob without a last-modified date reports 0.
    return lmt != null ? lmt.getTime() : 0;
  }

  @Override
  protected StatTimes getTimeStamps(IBlobProperties pFile) {
    if (pFile == null) {
      return null;
    }
    // Timestamps are rebuilt from the blob's metadata map; a null file yields null.
    return StorageMetaData.fromMetaData(MetaData.toStatTimes(pFile.getMetadata()));
  }

  @Override
  protected long getContentLength(IBlobProperties pFile) {
    return pFile.getContentLength();
  }

  @Override
  protected String getBucketName(IBlobContainer pBucket) {
    return pBucket.getName();
  }

  @Override
  protected int getBucketPermissions(IBlobContainer pBucket) {
    return 0666;
  }

  @Override
  protected long getCreationTime(IBlobContainer pBucket) {
    // Containers report their last-modified time as their creation time, or 0 when it is unknown.
    return pBucket.getLastModifiedTime() == null ? 0 : pBucket.getLastModifiedTime()
                                                              .getTime();
  }

  /**
   * The executing session gets its own cloned service config with a socket timeout of 0, leaving
   * the browsing session's settings in place.
   */
  @Override
  protected AzureSession createExecutingSession() {
    AzureServiceConfig cfg = getSession().getServiceConfig().clone();
    cfg.getHttpConfig().setSocketTimeoutMs(0);
    return new AzureSession(getSession(), cfg);
  }

  @Override
  protected AzureSession getExecutingSession()
    throws IOException,
      StorageException {
    return (AzureSession) super.getExecutingSession();
  }

  /**
   * Move and copy share CopyOrMove and differ only in the final flag (true for move). pSession
   * must be an AzureSession or the cast fails.
   */
  protected BrowseAction<Void> createMoveAction(JobExecutor pExecutor,
                                                Browsable<IBlobContainer, IBlobProperties, StorageException> pSession,
                                                String pSrcBucket, String pSrcKey,
                                                String pDstBucket, String pDstKey)
    throws IOException,
      StorageException {
    return new CopyOrMove(pExecutor, (AzureSession) pSession, pSrcBucket, pSrcKey,
      pDstBucket, pDstKey, true);
  }

  protected BrowseAction<Void> createCopyAction(JobExecutor pExecutor,
                                                Browsable<IBlobContainer, IBlobProperties, StorageException> pSession,
                                                String pSrcBucket, String pSrcKey,
                                                String pDstBucket, String pDstKey)
    throws IOException,
      StorageException {
    return new CopyOrMove(pExecutor, (AzureSession) pSession, pSrcBucket, pSrcKey,
      pDstBucket, pDstKey, false);
  }

  /**
   * Holds the files for one delete job. It is filled completely before submission, and its list is
   * then read by a single executor thread.
   */
  class BatchDelete implements Callable<Void> {
    List<RemoteFile> mFiles = new ArrayList<>();

    void add(RemoteFile pFile) {
      mFiles.add(pFile);
    }

    int count() {
      return mFiles.size();
    }

    @Override
    public Void call() throws Exception {
      for (int i = 0; i < mFiles.size(); i++) {
        final RemoteFile fi = mFiles.get(i);
        final Browsable.BucketAndKey bucketAndKey =
          getBucketAndKey(fi.getURI(), false, false);
        // Deletes run one after another; the first failing delete ends the batch with that
        // exception, and the later files in the batch are not deleted.
        getSession().deleteObject(bucketAndKey.getBucket(), bucketAndKey.getKey());
      }
      return null;
    }
  }

  /**
   * Files are taken from the end of the array backwards, so the first batch holds the last
   * entries. An empty array still submits one empty batch.
   */
  protected void deleteObjects(final RemoteFile[] pRemoteFiles) throws Exception {
    final List<BatchDelete> batches = new ArrayList<>();
    BatchDelete batch = new BatchDelete();
    for (int i = pRemoteFiles.length - 1; i >= 0; i--) {
      final RemoteFile fi = pRemoteFiles[i];
      if (batch.count() >= DEFAULT_BATCH_DELETE_SIZE) {
        batches.add(batch);
        batch = new BatchDelete();
      }
      batch.add(fi);
    }
    batches.add(batch);
    final List<CallableJob<Void>> calls = new ArrayList<>();
    for (int i = 0; i < batches.size(); i++) {
      if (sLog.isDebugEnabled()) {
        sLog.debug("delete-objects for [" + batches.get(i)
                                                   .count() + "] files.");
      }
      final CallableJob<Void> c = new CallableJob<>(batches.get(i));
      calls.add(c);
      getBrowseExecutor().submit(c);
    }
    // Blocks the caller until every submitted batch job has finished.
    final WaitForAll wfa = new WaitForAll(calls.toArray(new CallableJob[0]));
    wfa.run();
  }
}
