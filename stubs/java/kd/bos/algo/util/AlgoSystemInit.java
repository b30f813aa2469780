// Stand-in for the platform's data set engine start-up: the in-process engine needs no set-up.
package kd.bos.algo.util;

public class AlgoSystemInit {

    public static void init() {
    }
}
