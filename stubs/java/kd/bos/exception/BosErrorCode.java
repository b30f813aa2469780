// Stand-in for the platform's common error codes: the codes this library raises.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
    public static final ErrorCode dataSource = new ErrorCode("dataSource", "data source error: %s");
    public static final ErrorCode dbOverMaxCount = new ErrorCode("dbOverMaxCount", "%s");
    public static final ErrorCode jSONParsing = new ErrorCode("jSONParsing", "%s");
    public static final ErrorCode nullError = new ErrorCode("nullError", "%s");
    public static final ErrorCode paramError = new ErrorCode("paramError", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "SQL error: %s");
    public static final ErrorCode unknownDbType = new ErrorCode("unknownDbType", "%s");
}
