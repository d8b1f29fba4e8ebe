package solrafen.frameworks.job;

/**
 * Turns a storage error into the error reported to the proxy.
 */
public interface ErrorTranslator {

    Throwable translate(Throwable pError);
}
