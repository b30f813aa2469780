// Stand-in for the platform's sharding engine module (XDB): a close without checked exceptions.
package kd.bos.xdb.util;

@FunctionalInterface
public interface Closeable extends AutoCloseable {

    @Override
    void close();
}
