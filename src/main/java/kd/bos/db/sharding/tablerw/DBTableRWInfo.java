/*
 * Holds one decoded table read/write change: tenant, account, table names, read and write flags, a
 * type and the id carried by the encoded key. The package-private constructor is used by
 * DBTableRWListener.fromKey; only type can be changed afterwards.
 */
package kd.bos.db.sharding.tablerw;

public class DBTableRWInfo {
	private String tenantId;
	private String accountId;
	private String tableName;
	private boolean readable;
	private boolean writable;
	private String type;
	/**
	 * Has no getter; it appears only in toString.
	 */
	private String longId;
	
	DBTableRWInfo(String tenantId,String accountId,String tableName, boolean readable, boolean writable, String type, String longId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.tableName = tableName;
		this.readable = readable;
		this.writable = writable;
		this.type = type;
		this.longId = longId;
	}

	public String getTenantId() {
		return tenantId;
	}
	
	public String getAccountId() {
		return accountId;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String toString(){
	    // Labelled tableNames because the field holds the whole table-names string taken from the
	    // key.
	    return "tableNames="+tableName
                + ", r="+this.readable
                + ", w="+this.writable
                + ", tenantId="+this.tenantId
                + ", accountId="+this.accountId
                + ", type="+this.type
                + ", longId=" + this.longId;
    }
}
