/*
 * Immutable; the constructor keeps any int as given with no range check, so zero or negative
 * lengths are stored too.
 */
package kd.bos.db.pktemptable;

/**
 * A thread's request for PK temp tables, set through PKTempTableHints.
 */
public final class PKTempTableHint {

    private final int bigStringLength;

    /**
     * @param bigStringLength FID length wanted for BIG_STRING tables
     */
    public PKTempTableHint(int bigStringLength) {
        this.bigStringLength = bigStringLength;
    }

    public int getBigStringLength() {
        return bigStringLength;
    }
}
