// Stand-in for the platform's sharding engine module (XDB): creates temp table contexts.
package kd.bos.xdb.temptable.facade;

public final class TemptableFacadeContexts {

    private TemptableFacadeContexts() {
    }

    public static TemptableFacadeContext create(String tag) {
        return new TemptableFacadeContext();
    }
}
