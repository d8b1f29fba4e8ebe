package solrafen.frameworks.job;

import java.util.concurrent.Callable;

/**
 * Job whose work is a {@link Callable}; its result is the callable's.
 */
public class CallableJob<V> extends BaseJob<V> {
    private final Callable<V> mCallable;

    public CallableJob(Callable<V> pCallable) {
        mCallable = pCallable;
    }

    @Override
    protected void runImpl() throws Throwable {
        setResult(mCallable.call());
    }

    @Override
    public String toString() {
        return "CallableJob [" + mCallable + "]";
    }
}
