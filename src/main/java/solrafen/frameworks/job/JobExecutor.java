package solrafen.frameworks.job;

import java.util.concurrent.Future;

/**
 * Runs jobs.
 */
public interface JobExecutor {

    /**
     * @return A future done when the job is finished; its value is the job.
     */
    Future<AsJob<?>> submit(AsJob<?> pJob);

    /** Stops taking jobs; jobs already submitted still run. */
    void shutdown();
}
