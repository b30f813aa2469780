// Stand-in for the platform's sharding engine module (XDB): whether a table may be read / written.
package kd.bos.xdb.sharding.tablerw;

public enum RW {
    r0_w0, r0_w1, r1_w0, r1_w1;

    public static RW of(boolean r, boolean w) {
        return r ? (w ? r1_w1 : r1_w0) : (w ? r0_w1 : r0_w0);
    }

    public boolean canRead() {
        return this == r1_w0 || this == r1_w1;
    }

    public boolean canWrite() {
        return this == r0_w1 || this == r1_w1;
    }
}
