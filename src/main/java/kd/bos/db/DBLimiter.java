/*
 * Caps how many database accesses one thread may make, using an integer counter kept in
 * ThreadTruck under one key. init seeds the counter at 0 if it is absent. checkCount is called for
 * each access and throws once the counter has reached the maximum. end logs a warning when the
 * final count lies between the warning level and the maximum. Every entry point returns at once
 * unless limiting is enabled and boot has finished, and checkCount does nothing on a thread where
 * init never ran.
 */
package kd.bos.db;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.tenant.NewTenantParamUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;
import kd.bos.util.StringUtils;

public class DBLimiter {

	private static final Log log = LogFactory.getLog(DBLimiter.class);

	public static final String LIMIT_ENABLE = "db.limit.enable";
	public static final String MAX_COUNT = "db.limit.maxCount";
	private static final String WARN_THRESHOLD = "db.limit.warn.threshold";
	private static final String DB_ACCESS_COUNT = "DB_ACCESS_COUNT";
	public static final int DEFAULT_MAX_COUNT = 200000;
	private static final int DEFAULT_WARN_THRESHOLD = 80;
	public static final KDCounter counter = KDCounter.build("db_rate_limiter", "DB Rate Limiter");

	/**
	 * Passes while the counter is below the maximum and then stores the counter plus one, so a
	 * thread starting at 0 gets exactly max accesses. With the default of 200000, the call that
	 * finds 200000 reports a limit event, bumps the monitor counter and throws.
	 */
	public static void checkCount() {
		if (!isLimit()) {
			return;
		}

		Object count = ThreadTruck.get(DB_ACCESS_COUNT);
		if (count == null) {
			return;
		}

		// The stored value must be an Integer, as init and this method put it, or the cast fails.
		int accessCount = (int) count;
		if (accessCount >= getMaxCount()) {
			String msg = "Operate was terminated by DB Limiter. maxCount: " + getMaxCount();
			EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
			//打点
			counter.inc();
			throw new KDException(BosErrorCode.dbOverMaxCount, msg);
		}

		accessCount++;
		ThreadTruck.put(DB_ACCESS_COUNT, accessCount);
	}

	public static void init() {
		if (!isLimit()) {
			return;
		}

		Object count = ThreadTruck.get(DB_ACCESS_COUNT);
		if (count == null) {
			ThreadTruck.put(DB_ACCESS_COUNT, 0);
		}
	}

	public static void end() {
		if (!isLimit()) {
			return;
		}

		Object count = ThreadTruck.get(DB_ACCESS_COUNT);
		if (count == null) {
			return;
		}

		int accessCount = (int) count;

		// The check uses strictly less than the maximum, so a thread that stopped exactly at the
		// cap is not warned. With the defaults the warn count is 200000 * 80 / 100 = 160000: a
		// final count of 170000 logs, and 200000 does not.
		if (accessCount < getMaxCount() && accessCount >= getWarnCount()) {
			log.warn("DB access count exceeds the warning threshold. access count: " + accessCount
					+ ", warning threshold: " + getWarnCount());
		}

	}

	/**
	 * Looks up the maximum in this order: when a tenant id is present, the property
	 * "<tenantId>_db.limit.maxCount"; then "db.limit.maxCount"; then 200000. A tenant value that
	 * is not a number makes parseInt throw, and the catch falls back to 200000.
	 */
	private static int getMaxCount() {
		int ret = DEFAULT_MAX_COUNT;
		try {
			String tenantId = getTenantId();

			if (StringUtils.isEmpty(tenantId)) {
				ret = Integer.getInteger(MAX_COUNT, DEFAULT_MAX_COUNT);
			} else {
				String key = tenantId + "_" + MAX_COUNT;

				String tenantMaxCount = System.getProperty(key);

				if (!StringUtils.isEmpty(tenantMaxCount)) {
					ret = Integer.parseInt(tenantMaxCount);
				} else {
					ret = Integer.getInteger(MAX_COUNT, DEFAULT_MAX_COUNT);
				}
			}

		} catch (Exception e) {
			ret = DEFAULT_MAX_COUNT;
		}
		return ret;
	}

	/**
	 * The enable flag defaults to "false", and any value other than a case-insensitive "true"
	 * keeps limiting off.
	 */
	public static boolean isLimit() {
		return LimiterUtil.isSystemBootFinish()
				&& Boolean.parseBoolean(NewTenantParamUtils.getProperty(LIMIT_ENABLE, "false"));
	}

	private static int getWarnCount() {
		// The threshold is a percentage of the maximum, read only from the global system property
		// and not per tenant.
		int threshold = thresholdRestrict(Integer.getInteger(WARN_THRESHOLD, DEFAULT_WARN_THRESHOLD));
		try {
			return getMaxCount() * threshold / 100;
		} catch (Exception e) {
			log.error("DB get warn count error.", e);
			return getMaxCount();
		}
	}

	/**
	 * Values outside 50..100 become 100. For example, 30 gives a warn count equal to the maximum,
	 * which makes the warning branch in end unreachable.
	 */
	private static int thresholdRestrict(int threshold) {
		if (threshold < 50 || threshold > 100) {
			threshold = 100;
		}
		return threshold;
	}

	/**
	 * Returns null when there is no request context or the lookup throws, which sends getMaxCount
	 * to the global property.
	 */
	private static String getTenantId() {
        String tenantId = null;
        try {
            RequestContextInfo request = RequestContextInfo.get();
            if (request != null) {
                tenantId = request.getTenantId();
            }
            return tenantId;
        } catch (Exception e) {
            return null;
        }
    }

}
