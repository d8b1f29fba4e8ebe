/*
 * Maps a file name's extension to a content type, using a fixed table of sixteen extensions held
 * by one shared instance. The lookup ignores case, and anything unmatched gives
 * application/octet-stream.
 */
package solrafen.frameworks.httpclient.entity;

import java.util.Locale;
import java.util.Map;

/**
 * Content types by file name extension.
 */
public class MimeTypes {

    private static final MimeTypes sInstance = new MimeTypes();

    private static final String DEFAULT = "application/octet-stream";

    /**
     * Map.ofEntries builds an immutable map, so the shared instance needs no locking. A duplicated
     * key would throw IllegalArgumentException when the class initializes.
     */
    private final Map<String, String> mTypes = Map.ofEntries(
            Map.entry("txt", "text/plain"), Map.entry("csv", "text/csv"), Map.entry("htm", "text/html"),
            Map.entry("html", "text/html"), Map.entry("css", "text/css"), Map.entry("js", "text/javascript"),
            Map.entry("xml", "application/xml"), Map.entry("json", "application/json"),
            Map.entry("pdf", "application/pdf"), Map.entry("zip", "application/zip"),
            Map.entry("gz", "application/gzip"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("png", "image/png"), Map.entry("gif", "image/gif"), Map.entry("mp4", "video/mp4"));

    public static MimeTypes getInstance() {
        return sInstance;
    }

    /**
     * @return the content type for the extension of pName (case ignored), application/octet-stream
     *         when it has none or an unknown one.
     */
    public String getMimetype(String pName) {
        // Only the text after the last dot counts. "backup.tar.gz" gives gz (application/gzip) and
        // "Photo.JPG" gives image/jpeg. "README" and "file." both give the default, since "file."
        // yields an empty extension. A null name throws NullPointerException.
        int dot = pName.lastIndexOf('.');
        String type = dot < 0 ? null : mTypes.get(pName.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? DEFAULT : type;
    }
}
