package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;

import java.net.URI;
import java.util.List;

/**
 * File-system view of a remote storage. Paths are URIs whose path is /bucket/key; "/" is the list
 * of buckets and a path ending in "/" names a folder.
 */
public interface BrowseSession {

    /** "/" lists the buckets, a folder its sub-folders and files, a file gives that file. */
    List<BrowseEntry> ls(URI pUri) throws BrowseException;

    BrowseEntry stat(URI pUri) throws BrowseException;

    /**
     * "/bucket" creates the bucket, any other path a folder.
     *
     * @return false when the folder already existed
     */
    boolean remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pStamps) throws BrowseException;

    /** Removes a file, a folder with all it holds, or a bucket. */
    void rm(URI pUri) throws BrowseException;

    /** Moves a file; a destination folder receives the source's name. */
    void mv(URI pSrc, URI pDst) throws BrowseException;

    /** Copies a file; a destination folder receives the source's name. */
    void cp(URI pSrc, URI pDst) throws BrowseException;

    /** The number of bytes under a path. */
    long du(URI pUri) throws BrowseException;

    String remoteMd5sum(URI pUri) throws BrowseException;

    String remoteInfo(URI pUri) throws BrowseException;

    String remoteDf(URI pUri) throws BrowseException;
}
