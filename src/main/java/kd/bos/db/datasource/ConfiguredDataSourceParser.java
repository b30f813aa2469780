/*
 * The source of the accounts whose DB instances DataSourceInfo.setupDataSource(List) registers.
 */
package kd.bos.db.datasource;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Reads accounts, with their database instances, from a configuration source.
 */
public interface ConfiguredDataSourceParser {

    List<Account> parse();
}
