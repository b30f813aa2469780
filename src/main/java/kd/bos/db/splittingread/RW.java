package kd.bos.db.splittingread;

import java.util.function.Supplier;

/**
 * Runs an action in a read or a write context of the current thread.
 */
public interface RW {

    /**
     * Runs the action with its reads outside transactions going to read-only instances.
     */
    <T> T read(Supplier<T> action);

    /**
     * Runs the action with all its statements going to read-write instances.
     */
    <T> T write(Supplier<T> action);
}
