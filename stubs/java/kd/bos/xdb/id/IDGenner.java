// Stand-in for the platform's sharding engine module (XDB): the id generator it is handed.
package kd.bos.xdb.id;

import java.util.Date;

public interface IDGenner {

    long id();

    Date getCreateTime(long id);

    Date getCreateTime(String id);
}
