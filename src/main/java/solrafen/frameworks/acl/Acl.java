package solrafen.frameworks.acl;

/**
 * An access control list of a storage; each storage has its own kind.
 */
public interface Acl {
}
