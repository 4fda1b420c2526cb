package com.zenronix.batch.util;

import java.util.Random;

public class RandomUtil {
    /**
     * The constant MAX_CENTER_ID.
     */
    private static final int MAX_CENTER_ID = 32;

    /**
     * The constant MAX_MACHINE_ID.
     */
    private static final int MAX_MACHINE_ID = 32;

    /**
     * Random center id long.
     *
     * @return the long
     */
    public static long randomCenterId() {
        Random random = new Random(new Random().nextLong());
        // nextInt's bound is exclusive, so ids run 0 to 31, fitting five bits.
        return random.nextInt(MAX_CENTER_ID);
    }

    /**
     * Random machine id long.
     *
     * @return the long
     */
    public static long randomMachineId() {
        Random random = new Random(new Random().nextLong());
        // Same range as the center id: 0 to 31.
        return random.nextInt(MAX_MACHINE_ID);
    }
}
