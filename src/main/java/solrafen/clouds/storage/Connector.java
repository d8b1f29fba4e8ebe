package solrafen.clouds.storage;

/**
 * A connection to a storage.
 */
public interface Connector {
}
