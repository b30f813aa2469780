// Stand-in for the Vastbase driver's connection type: the KSQL driver's connection proxy takes
// this type when it wraps a PostgreSQL connection, so CopyManager can reach its copy API.
package cn.com.vastbase.core;

import java.sql.Connection;

public interface BaseConnection extends Connection {
}
