// Stand-in for the platform's login error codes: the codes the management center calls raise.
package kd.bos.exception;

public class LoginErrorCode {

    public static final ErrorCode loginConfigMissingKey = new ErrorCode("loginConfigMissingKey", "missing configuration key: %s");
    public static final ErrorCode loginMCServerFailed = new ErrorCode("loginMCServerFailed", "management center call failed: %s");
}
