package solrafen.frameworks.concurrent;

/**
 * Thrown by a {@link ResumableRunnable} that cannot go on yet: it is not finished, and its executor
 * runs it again through {@link ResumableRunnable#runResume()} after its resume delay.
 */
public class ResumableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient ResumableRunnable mRunnable;

    public ResumableException(ResumableRunnable pRunnable, String pMessage) {
        super(pMessage);
        mRunnable = pRunnable;
    }

    /** The runnable to resume. */
    public ResumableRunnable getRunnable() {
        return mRunnable;
    }
}
