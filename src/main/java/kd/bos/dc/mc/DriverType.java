/*
 * Maps a JDBC driver class name to the numeric type code of the database it reaches. MariaDB's
 * driver maps to the MySQL type, so both MySQL drivers give the same code.
 */
package kd.bos.dc.mc;

import kd.bos.db.DBType;

/**
 * The JDBC drivers the management center's database can be reached with, and the database type
 * code of each.
 */
public enum DriverType {
    MYSQL("com.mysql.cj.jdbc.Driver", DBType.MySQL),
    MARIADB("org.mariadb.jdbc.Driver", DBType.MySQL),
    POSTGRESQL("org.postgresql.Driver", DBType.PostgreSQL);

    private final String driverClassName;
    private final DBType dbType;

    DriverType(String driverClassName, DBType dbType) {
        this.driverClassName = driverClassName;
        this.dbType = dbType;
    }

    /**
     * Returns DBType's integer value, not the enum, so MYSQL and MARIADB give the same number.
     */
    public int getDbType() {
        return dbType.getValue();
    }

    /**
     * @throws IllegalArgumentException for a driver class not listed here
     */
    public static DriverType getDriverTypeByString(String driverClassName) {
        for (DriverType type : values()) {
            // Exact, case-sensitive match on the full class name; a null name matches nothing and
            // reaches the exception.
            if (type.driverClassName.equals(driverClassName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown driver: " + driverClassName);
    }
}
