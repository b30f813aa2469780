/*
 * Runs each action inside a ThreadReadWriteContext, and closes it in a finally, even when the
 * action throws.
 */
package kd.bos.db.splittingread;

import java.util.function.Supplier;

public class RWImpl implements RW {

    @Override
    public <T> T read(Supplier<T> action) {
        // The read context is closed before the result returns, so it only covers this action.
        try (ThreadReadWriteContext ignored = ThreadReadWriteContext.createRead()) {
            return action.get();
        }
    }

    @Override
    public <T> T write(Supplier<T> action) {
        try (ThreadReadWriteContext ignored = ThreadReadWriteContext.createWrite()) {
            return action.get();
        }
    }
}
