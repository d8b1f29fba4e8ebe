package solrafen.frameworks.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A job with a retry handler runs again after a failure the handler calls recoverable, and gives
 * up on any other, or once the handler stops, or on an error that ended a job (job 5 rests on it:
 * start, part and finish jobs).
 */
public class BaseJobRetryTest {

    /** Fails with pErrors in turn, then returns the number of calls. */
    private static CallableJob<Integer> job(AtomicInteger pCalls, Exception... pErrors) {
        CallableJob<Integer> job = new CallableJob<Integer>( () -> {
            int call = pCalls.incrementAndGet();
            if( call <= pErrors.length ) {
                throw pErrors[call - 1];
            }
            return call;
        } );
        // IOExceptions are recoverable, three runs at most.
        job.setRetryHandler( (e, count) -> e instanceof IOException && count < 3 );
        return job;
    }

    @Test
    public void retriesRecoverableFailureOnly() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CallableJob<Integer> job = job( calls, new IOException( "1" ), new IOException( "2" ) );
        job.run();
        assertTrue( job.isCompleted() );
        assertEquals( Integer.valueOf( 3 ), job.getResult() );

        calls.set( 0 );
        IOException third = new IOException( "3" );
        job = job( calls, new IOException( "1" ), new IOException( "2" ), third );
        job.run();
        assertTrue( job.isFinished() );
        assertFalse( job.isCompleted() );
        assertSame( third, job.getError() );
        assertEquals( 3, calls.get() );

        // An error that ended a job has had its retries: a job that throws it again (a finalizer,
        // the error of a part it waited for) gives up at once.
        calls.set( 0 );
        job = job( calls, third );
        job.run();
        assertSame( third, job.getError() );
        assertEquals( 1, calls.get() );
    }
}
