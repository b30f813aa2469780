/*
 * Holds the primary-key temp table settings in static fields that are read through static getters.
 * Final fields are parsed once from JVM system properties when the class loads, so later property
 * changes do not reach them. Mutable fields start from their initializers and are then tied to
 * ConfigurationUtil keys in the static block, whose lambdas overwrite them when a value arrives.
 * Some getters adjust the stored value: they apply a floor, merge it with a hint, or combine it
 * with a data-source flag. A few setters write the same fields that the observers write.
 */
package kd.bos.db.pktemptable.config;

import kd.bos.db.datasource.urlcreator.DataSourceURLConstant;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.util.ConfigurationUtil;

/**
 * Both INSTANCE and the private constructor are present, but every setting and accessor is static,
 * so callers can use the class without the instance.
 */
public final class PKTempTableConfig {

	public static final PKTempTableConfig INSTANCE = new PKTempTableConfig();

	/**
	 * Integer.parseInt throws NumberFormatException on a non-numeric property value, which fails
	 * class initialization; the same holds for every int property read this way below.
	 */
	private static final int PRODUCE_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.produce_thread_count", "2"));

	private static final int REUSE_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.reuse_thread_count", "1"));
	
	private static final int BIG_STRING_LENGTH = Integer.parseInt(System.getProperty("db.temptable.big_string_length", "80"));

	/**
	 * Not final because the observer in the static block replaces it, storing the absolute value
	 * of the configured number.
	 */
	private static int MAX_BIG_STRING_LENGTH = 1000;

	/**
	 * The raw value is read here, but getPkStringLength raises anything under 32 to 32.
	 */
	private static final int PK_STRING_LENGTH = Integer.parseInt(System.getProperty("db.temptable.pk_string_length", "40"));

	/**
	 * 临时表使用超时时间（针对单个临时表的使用时间）
	 * 即：同一个数据库事务中，使用同一个临时表，使用时间超过此时间就会被回收
	 * 过程：使用某个临时表，添加数据，释放临时表，在框架内，事务结束时才会真正的回收临时表。
	 */
	private static final int TABLE_USE_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.table_use_timeout_minute", "60"));

	private static final int TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.table_size", "5"));

	private static final int BIG_STRING_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.big_string_table_size", "1"));

	private static final int MAX_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.max_table_size", "30"));

	/**
	 * 框架内使用的临时表-超时销毁策略，超时时间是以分钟计算的
	 */
	private static final int TABLE_CLEAR_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.table_clear_timeout_minute", "240"));

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
	 * case, so a missing property means false.
	 */
	private static final boolean REUSE = Boolean.getBoolean("db.temptable.reuse");

	/**
	 * Boolean.parseBoolean on a default of "true" means a missing property gives true, while any
	 * other text, including a typo, gives false.
	 */
	private static final boolean TABLE_CREATE_WITH_PK = Boolean.parseBoolean(System.getProperty("db.temptable.table_create_with_pk", "true"));

	/**
	 * 删除失败的临时表重试清理的过期时间，分钟
	 */
	private static final int DROP_RETRY_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.drop_retry_timeout_minute", "5"));

	private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET = Boolean.parseBoolean(System.getProperty("db.temptable.mysql_use_db_default_charset", "true"));

	private static final String MYSQL_TABLE_CHARSET = System.getProperty("db.temptable.mysql_table_charset", "utf8mb4");

	private static final String MYSQL_TABLE_COLLATE = System.getProperty("db.temptable.mysql_table_collate", "utf8mb4_unicode_ci");

	/**
	 * 定时检查调度周期 分钟
	 */
	private static final int CLEAR_SERVICE_SCHEDULE = Integer.parseInt(System.getProperty("db.temptable.clear_schedule_period", "20"));

	/**
	 * 清理临时表线程池线程数
	 */
	private static final int CLEAR_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.clear_thread_count", "2"));

	private static boolean metric = false;

	private static boolean tempWithIndex = true;

	/**
	 * 是否启用load infile进行数据的导入
	 */
	private static boolean mysqlUseLoadInfile = false;

	/**
	 * 是否启用Memory引擎作为临时表的存储引擎
	 */
	private static boolean mysqlUseMemoryEngine = false;

	/**
	 * 是否启用SQL Server的Bulk引擎将数据导入数据库
	 */
	private static boolean sqlServerUseBulk = true;

	/**
	 * 是否启用PostgreSQL的COPY IN进行数据的导入
	 */
	private static boolean pgUseCopyIn = true;
	
	/**
	 * 是否启用pg unlogged table
	 */
	private static boolean pgUseUnloggedTable = true;
	
	private static boolean yasUseNologging = false;

	/**
	 * 是否启用OceanBase的load infile进行数据的导入
	 */
	private static boolean oceanBaseUseLoadInfile = true;

	private static boolean alwaysValid = true;

	private static boolean newVersion = true;

	private static boolean logRunTimeException = false;

	/**
	 * 调试问题打开
	 */
	private static boolean logReleaseStack = false;

	/**
	 * Final and set to false, with no observer or setter, so isTxTempTableReuse returns false in
	 * every case.
	 */
	private static final boolean txTempTableReuse = false;

	private static int txTempTableMaxSize = 10;

	private static int txTempTableCleanThreshold = 100000;

	private static int dropTimeoutSecond = 20;

	private static int truncateTimeoutSecond = 20;

	private static boolean dmEnableTableVariable = false;

	private static boolean oracleEnableTableVariable = true;

	private static int batchInsertCount = 5000;

	private static int clearRecycleCount = 40;

	private static int clearBatchCount = 5000;

	private static boolean indexExistWithTableName = false;

	static {
		// Each lambda in this block writes the delivered value into its matching static field. The
		// literal or current field value passed beside the key is the default given to
		// ConfigurationUtil.
		ConfigurationUtil.observeBoolean("db.temptable.mysql_use_memory_engine", false, value -> mysqlUseMemoryEngine = value);

		ConfigurationUtil.observeBoolean("db.temptable.mysql_use_load_infile", false, value -> mysqlUseLoadInfile = value);

		ConfigurationUtil.observeBoolean("db.temptable.sql_server_use_bulk", true, value -> sqlServerUseBulk = value);

		ConfigurationUtil.observeBoolean("db.temptable.pg_use_copy_in", pgUseCopyIn, value -> pgUseCopyIn = value);
		
		ConfigurationUtil.observeBoolean("db.temptable.pg.use_unlogged_table", pgUseUnloggedTable, value -> pgUseUnloggedTable = value);
		
		ConfigurationUtil.observeBoolean("db.temptable.yas.use_unlogged_table", yasUseNologging, value -> yasUseNologging = value);

		ConfigurationUtil.observeBoolean("db.temptable.ob_use_load_infile", oceanBaseUseLoadInfile, value -> oceanBaseUseLoadInfile = value);

		ConfigurationUtil.observeBoolean("db.temptable.with_index", true, value -> tempWithIndex = value);

		ConfigurationUtil.observeBoolean("db.temptable.always_valid", true, value -> alwaysValid = value);

		ConfigurationUtil.observeBoolean("db.temptable.new_version", newVersion, value -> newVersion = value);

		ConfigurationUtil.observeBoolean("db.temptable.log_runtime_exception", false, value -> logRunTimeException = value);

		ConfigurationUtil.observeBoolean("db.temptable.log_release_stack", logReleaseStack, value -> logReleaseStack = value);

		// Besides storing the flag, this lambda forwards it to the default PKTempTableMetrics, so
		// metric collection is switched together with isMetric.
		ConfigurationUtil.observeBoolean("db.temptable.metric", false, value -> {
			metric = value;
			PKTempTableMetrics.getDefault().enableMetric(metric);
		});

		ConfigurationUtil.observeBoolean("db.temptable.dm_enable_table_variable", false, value -> dmEnableTableVariable = value);

		ConfigurationUtil.observeBoolean("db.temptable.oracle_enable_table_variable", true, value -> oracleEnableTableVariable = value);

		ConfigurationUtil.observeInteger("db.temptable.tx_temptable_maxsize", txTempTableMaxSize, value -> txTempTableMaxSize = value);

		ConfigurationUtil.observeInteger("db.temptable.tx_temptable_clean_threshold", txTempTableCleanThreshold, value -> txTempTableCleanThreshold = value);

		ConfigurationUtil.observeInteger("db.temptable.drop_timeout_second", dropTimeoutSecond, value -> dropTimeoutSecond = value);

		ConfigurationUtil.observeInteger("db.temptable.truncate_timeout_second", truncateTimeoutSecond, value -> truncateTimeoutSecond = value);

		// Math.abs turns a negative configured count into a positive one, for example -200 becomes
		// 200. Integer.MIN_VALUE stays negative because its absolute value overflows.
		ConfigurationUtil.observeInteger("db.temptable.batch_insert_count", batchInsertCount, value -> batchInsertCount = Math.abs(value));

		ConfigurationUtil.observeInteger("db.temptable.clear_recycle_count", clearRecycleCount, value -> clearRecycleCount = Math.abs(value));

		ConfigurationUtil.observeInteger("db.temptable.clear_batch_count", clearBatchCount, value -> clearBatchCount = Math.abs(value));
		
		// Updates the upper bound returned by getMaxBigStringLength. The base length used by
		// getBigStringLength is a separate property and does not change here.
		ConfigurationUtil.observeInteger("db.temptable.max_big_string_length", MAX_BIG_STRING_LENGTH, value -> MAX_BIG_STRING_LENGTH = Math.abs(value));
		
		ConfigurationUtil.observeBoolean("db.temptable.index_exist_with_tablename", indexExistWithTableName, value -> indexExistWithTableName = value);
	}

	private PKTempTableConfig() {
	}

	public static int getReuseThreadCount() {
		return REUSE_THREAD_COUNT;
	}

	public static int getProduceThreadCount() {
		return PRODUCE_THREAD_COUNT;
	}

	public static boolean isMysqlUseMemoryEngine() {
		return mysqlUseMemoryEngine;
	}

	public static boolean isMysqlUseLoadInfile() {
		// The flag alone is not enough: the data source must also allow local infile loading, so
		// calling setMysqlUseLoadInfile(true) still yields false when that check fails.
		return DataSourceURLConstant.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
	}

	public static boolean isTempWithIndex() {
		return tempWithIndex;
	}

	public static int getTableSize() {
		return TABLE_SIZE;
	}

	public static int getBigStringLength() {
		// A hint can raise the length but not lower it below the configured base. A hint of 200
		// with a base of 80 gives 200, a hint of 50 gives 80, and no hint gives 80.
		PKTempTableHint hint = PKTempTableHints.get();
		if(hint != null) {
			return Math.max(hint.getBigStringLength(), BIG_STRING_LENGTH);
		}
		return BIG_STRING_LENGTH;
	}
	
	/**
	 * Returns the configured base length and ignores any current hint, unlike getBigStringLength.
	 */
	public static int getConfigurationBigStringLength() {
		return BIG_STRING_LENGTH;
	}

	public static boolean isAlwaysValid() {
		return alwaysValid;
	}

	public static int getTableUseTimeoutMinute() {
		// Zero or negative configured values fall back to 60, so 0 and -5 both produce a 60-minute
		// timeout.
		if (TABLE_USE_TIMEOUT_MINUTE <= 0)
			return 60;
		return TABLE_USE_TIMEOUT_MINUTE;
	}

	public static boolean isNewVersion() {
		return newVersion;
	}

	public static boolean isLogRunTimeException() {
		return logRunTimeException;
	}

	public static int getTableClearTimeoutMinute() {
		return TABLE_CLEAR_TIMEOUT_MINUTE;
	}

	public static boolean isReuse() {
		return REUSE;
	}

	public static int getMaxTableSize() {
		return MAX_TABLE_SIZE;
	}

	public static boolean isMetric() {
		return metric;
	}

	public static int getBigStringTableSize() {
		return BIG_STRING_TABLE_SIZE;
	}

	public static int getLogStackThreshold() {
		// Reads and parses the system property on every call instead of caching it, so a property
		// changed at runtime takes effect on the next call. A non-numeric value throws here.
		return Integer.parseInt(System.getProperty("db.temptable.log_stack_threshold", "0"));
	}

	public static boolean isTableCreateWithPk() {
		return TABLE_CREATE_WITH_PK;
	}

	public static int getTxTempTableMaxSize() {
		return txTempTableMaxSize;
	}

	public static int getTxTempTableCleanThreshold() {
		return txTempTableCleanThreshold;
	}

	public static boolean isSqlServerUseBulk() {
		return sqlServerUseBulk;
	}

	public static boolean isPgUseCopyIn() {
		return pgUseCopyIn;
	}
	
	public static boolean isPgUseUnloggedTable() {
		return pgUseUnloggedTable;
	}

	public static boolean isTxTempTableReuse() {
		return txTempTableReuse;
	}

	/**
	 * Writes the same field as the mysql_use_load_infile observer, so whichever assignment runs
	 * last decides the value. isMysqlUseLoadInfile still also needs the data-source check.
	 */
	public static void setMysqlUseLoadInfile(boolean mysqlUseLoadInfile) {
		PKTempTableConfig.mysqlUseLoadInfile = mysqlUseLoadInfile;
	}

	/**
	 * Shares its field with the sql_server_use_bulk observer, so a later observer callback
	 * replaces a value set here, and a later call here replaces one set by the observer.
	 */
	public static void setSqlServerUseBulk(boolean sqlServerUseBulk) {
		PKTempTableConfig.sqlServerUseBulk = sqlServerUseBulk;
	}

	public static int getDropTimeoutSecond() {
		return dropTimeoutSecond;
	}

	public static int getTruncateTimeoutSecond() {
		return truncateTimeoutSecond;
	}

	public static int getDropRetryTimeoutMinute() {
		return DROP_RETRY_TIMEOUT_MINUTE;
	}

	public static boolean isMysqlUseDbDefaultCharset() {
		return MYSQL_USE_DB_DEFAULT_CHARSET;
	}

	public static String getMysqlTableCharset() {
		return MYSQL_TABLE_CHARSET;
	}

	public static String getMysqlTableCollate() {
		return MYSQL_TABLE_COLLATE;
	}

	public static int getPkStringLength() {
		// Sets a floor of 32: a configured 20 returns 32, while the default 40 is returned as is.
		if (PK_STRING_LENGTH < 32) {
			return 32;
		}
		return PK_STRING_LENGTH;
	}

	public static boolean isDmEnableTableVariable() {
		return dmEnableTableVariable;
	}

	public static boolean isLogReleaseStack() {
		return logReleaseStack;
	}

	/**
	 * The value is the absolute value stored by the observer, so it is not negative except in the
	 * Integer.MIN_VALUE case.
	 */
	public static int getBatchInsertCount() {
		return batchInsertCount;
	}

	public static int getClearServiceSchedule() {
		return CLEAR_SERVICE_SCHEDULE;
	}

	public static int getClearThreadCount() {
		return CLEAR_THREAD_COUNT;
	}

	public static int getClearRecycleCount() {
		return clearRecycleCount;
	}

	public static int getClearBatchCount() {
		return clearBatchCount;
	}

	/**
	 * Starts at 1000 and then reflects the absolute value of db.temptable.max_big_string_length
	 * once the observer supplies it.
	 */
	public static int getMaxBigStringLength() {
		return MAX_BIG_STRING_LENGTH;
	}

	public static boolean isOracleEnableTableVariable() {
		return oracleEnableTableVariable;
	}

	public static boolean isYasUseNologging() {
		return yasUseNologging;
	}

	public static boolean isOceanBaseUseLoadInfile() {
		return oceanBaseUseLoadInfile;
	}

	/**
	 * Writes the field that is also fed by the ob_use_load_infile observer, so the later of the
	 * two assignments is the one isOceanBaseUseLoadInfile returns.
	 */
	public static void setOceanBaseUseLoadInfile(boolean oceanBaseUseLoadInfile) {
		PKTempTableConfig.oceanBaseUseLoadInfile = oceanBaseUseLoadInfile;
	}

	public static boolean isIndexExistWithTableName() {
		return indexExistWithTableName;
	}
}
