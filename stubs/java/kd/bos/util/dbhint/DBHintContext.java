// Stand-in for the platform's per-thread DB hint: the hint table and whether the current
// statement uses it. No caller of this library installs one, so get() gives null here.
package kd.bos.util.dbhint;

public class DBHintContext {

    private static final ThreadLocal<DBHintContext> th = new ThreadLocal<>();

    private String hintTable;
    private boolean effective;

    public static DBHintContext get() {
        return th.get();
    }

    public String getHintTable() {
        return hintTable;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }
}
