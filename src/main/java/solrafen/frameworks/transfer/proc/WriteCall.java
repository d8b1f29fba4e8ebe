package solrafen.frameworks.transfer.proc;

/**
 * One write to the storage: a whole file or one part.
 */
public interface WriteCall<T> {

    T call() throws Exception;
}
