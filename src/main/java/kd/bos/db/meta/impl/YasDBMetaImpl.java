/*
 * Adds nothing but its own singleton; every query and row mapping comes from OracleMetaImpl.
 */
package kd.bos.db.meta.impl;

/**
 * YashanDB keeps Oracle's data dictionary views (USER_TAB_COLUMNS, USER_COL_COMMENTS), so it reads
 * them with the Oracle query.
 */
public class YasDBMetaImpl extends OracleMetaImpl {
    public static final YasDBMetaImpl instance = new YasDBMetaImpl();
}
