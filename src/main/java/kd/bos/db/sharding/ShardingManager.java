package kd.bos.db.sharding;

/**
 * manager for sharding  query,record,and config
 */
public interface ShardingManager {


    /**
     * Always returns the shared ShardingManagerImpl.INSTANCE, so every caller works on the same
     * manager.
     */
    public static ShardingManager get() {
        return ShardingManagerImpl.INSTANCE;
    }


    //------------------------------init the xdb connector-------------------------------------------------------------//

    /**
     * setup the xdb
     *
     */
    public void setupXDB(int queryFetchSize);


    //----------------------------------tenant/account init sharding config--------------------------------------------//

    /**
     * fire to setup the sharding config.
     *
     * @param forceReload
     * @return sharding num
     */
    public int loadShardingConfigs(boolean forceReload);

    /**
     * reload the sharding config
     *
     * @param entityName the entity whose sharding config is reloaded
     */
    public void notifyReloadShardingConfig(String entityName);

    //---------------------------sync the table r/w among the instances-------------------------------------------//

    /**
     * limit the r or w (limit a tenant/account of a given table) if readable or writable.
     * will notify to all the instance to do the job.
     */
    public String notifyLimitTableRW(String tableName, boolean rw);

    /**
     * limit the r or w (limit a tenant/account of a given table) if readable or writable.
     * will notify to all the instance to do the job.
     */
    public String notifyLimitTableRW(String tableName, boolean rw, String type);

    /**
     * limit task paused
     */
    void notifyLimitTaskPaused(boolean paused, String taskKey);

}
