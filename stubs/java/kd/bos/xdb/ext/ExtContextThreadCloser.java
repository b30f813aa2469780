// Stand-in for the platform's sharding engine module (XDB): ends the binding of an ExtContext to
// the thread.
package kd.bos.xdb.ext;

@FunctionalInterface
public interface ExtContextThreadCloser extends AutoCloseable {

    @Override
    void close();
}
