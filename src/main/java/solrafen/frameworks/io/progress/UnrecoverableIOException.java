package solrafen.frameworks.io.progress;

import java.io.IOException;

/**
 * An I/O failure that must not be retried, such as a deliberate interruption.
 */
public class UnrecoverableIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public UnrecoverableIOException(String pMessage) {
        super(pMessage);
    }
}
