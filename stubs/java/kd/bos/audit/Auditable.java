// Stand-in for the platform's open audit record: closing it reports nothing.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

    @Override
    void close();
}
