// Stand-in for the platform's sharding engine module (XDB): the high batch threshold. A batch needs
// more rows than this (system property xdb.highbatch.size, default 1000) to go through COPY.
package kd.bos.xdb.highbatch;

public final class HighBatchConfig {

    private HighBatchConfig() {
    }

    public static int getCurrentContextBatchSize() {
        return Integer.getInteger("xdb.highbatch.size", 1000);
    }
}
