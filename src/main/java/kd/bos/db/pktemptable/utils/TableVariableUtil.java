/*
 * Decides from the config switches whether Oracle or DM may pass id lists as table variables.
 */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.DBType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * Whether a database type takes id lists as table variables, by PKTempTableConfig's switches:
 * such a type needs no write connection for them.
 */
public final class TableVariableUtil {

    private TableVariableUtil() {
    }

    public static boolean allowUseTableVariable(DBType dbType) {
        if (dbType == DBType.Oracle) {
            return PKTempTableConfig.isOracleEnableTableVariable();
        }
        // Every type but Oracle and DM gets false.
        return dbType == DBType.DM && PKTempTableConfig.isDmEnableTableVariable();
    }
}
