/*
 * Callback for table read/write changes, plus the encoding of a change as a '#'-separated string
 * and its decoding back into a DBTableRWInfo.
 */
package kd.bos.db.sharding.tablerw;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

public interface DBTableRWListener {
	void onReceiveChangeTableRW(DBTableRWInfo ti) throws Throwable;

	static String currentKey(String tableNames, boolean readable, boolean writable, String type) {
		RequestContextInfo rci = RequestContextInfo.get();
		// Seven fields from the current request context, e.g. "t1#a1#T_A#true#false#x#123"; the
		// global long id makes each key distinct.
		return rci.getTenantId() + "#" + rci.getAccountId() + "#" + tableNames + "#" + readable + "#" + writable + "#" + type + "#" + DB.genGlobalLongId();
	}
	
	static DBTableRWInfo fromKey(String key) {
		// Fields must not contain '#', or positions shift; fewer than seven segments throws
		// ArrayIndexOutOfBoundsException.
		String[] segs = key.split("#");
		return new DBTableRWInfo(segs[0],segs[1],segs[2], Boolean.parseBoolean(segs[3]), Boolean.parseBoolean(segs[4]), segs[5], segs[6]);
	}
}
