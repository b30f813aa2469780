// Stand-in for the sharding engine's error codes: the code this library raises.
package kd.bos.exception;

public class XDBErrorCode {

    public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode("xdbSqlRWTimeOut", "%s");
}
