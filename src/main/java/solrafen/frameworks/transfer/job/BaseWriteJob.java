package solrafen.frameworks.transfer.job;

import solrafen.frameworks.transfer.proc.WriteCall;

/**
 * Job running one write call (a whole file or one part); its result is the call's.
 */
public class BaseWriteJob<T> extends BaseTransferJob<T> {
    private final WriteCall<T> mCall;

    public BaseWriteJob(WriteCall<T> pCall) {
        mCall = pCall;
    }

    @Override
    protected void runImpl() throws Throwable {
        setResult(mCall.call());
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " " + mCall;
    }
}
