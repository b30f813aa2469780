// Stand-in for the platform's per-thread DB hint: the hint table and whether the current
// statement uses it. No caller of this library installs one, so get() gives null here.
package kd.bos.util.dbhint;

public abstract class DBHintContext {

    public static DBHintContext get() {
        return null;
    }

    public abstract String getHintTable();

    public abstract void setEffective(boolean effective);
}
