/*
 * Carries a table's identity (name, type, route, pool key) plus its create time, used for expiry,
 * and a version counter that PKTempTableService advances on each use.
 */
package kd.bos.db.pktemptable.service;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTableType;

/**
 * One PK temp table of a route. A table serves one use at a time; each use writes its rows under
 * a new version, so rows a use left behind never show in a later one.
 */
public final class InnerPKTempTable {

    private final String name;
    private final PKTempTableType type;
    private final DBRoute route;
    private final String poolKey;
    /**
     * Set when the object is made, just before the database table is created; expiry age is
     * measured from it.
     */
    private final LocalDateTime createTime = LocalDateTime.now();
    /**
     * Starts at 0, so the first use gets version 1.
     */
    private final AtomicInteger version = new AtomicInteger();
    /**
     * Null until the first use; volatile so the clear schedule's thread sees the latest value.
     */
    private volatile LocalDateTime useTime;

    InnerPKTempTable(String name, PKTempTableType type, DBRoute route, String poolKey) {
        this.name = name;
        this.type = type;
        this.route = route;
        this.poolKey = poolKey;
    }

    public String getName() {
        return name;
    }

    public PKTempTableType getType() {
        return type;
    }

    DBRoute getRoute() {
        return route;
    }

    String getPoolKey() {
        return poolKey;
    }

    LocalDateTime getCreateTime() {
        return createTime;
    }

    /**
     * The version of the current use.
     */
    public int getVersion() {
        return version.get();
    }

    /**
     * Begins a use under a new version.
     */
    int use() {
        useTime = LocalDateTime.now();
        return version.incrementAndGet();
    }

    LocalDateTime getUseTime() {
        return useTime;
    }
}
