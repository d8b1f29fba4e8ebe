package solrafen.clouds.storage;

import solrafen.frameworks.job.JobRetryHandler;

/**
 * A connection to a storage.
 */
public interface Connector {

    /** @return the retry handler of the jobs that work on this storage (an upload's writes among them). */
    JobRetryHandler getJobRetryHandler();
}
