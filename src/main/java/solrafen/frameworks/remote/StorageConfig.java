package solrafen.frameworks.remote;

/**
 * The configuration of a storage service.
 */
public interface StorageConfig {
}
