package solrafen.frameworks.browse.job;

/**
 * A browse operation run as jobs.
 */
public interface BrowseAction<T> {

    /**
     * Starts the action and waits until it has completed or failed.
     *
     * @throws Exception the error the action failed with
     */
    T execute() throws Exception;
}
