/*
 * Draws random center and machine IDs from 0 to 31, each call building a new Random seeded by
 * another Random.
 */
package com.zenronix.batch.repository.util;

import java.util.Random;

/**
 * 随机数工具类
 *
 */
public class RandomUtil {

    /**
     * Exclusive bound for nextInt, so 32 yields at most 31.
     */
    private static final int MAX_CENTER_ID = 32;
    private static final int MAX_MACHINE_ID = 32;

    public static long randomCenterId() {

        Random random = new Random(new Random().nextLong());

        // The int result widens to long on return.
        return random.nextInt(MAX_CENTER_ID);
    }

    public static long randomMachineId() {

        Random random = new Random(new Random().nextLong());

        return random.nextInt(MAX_MACHINE_ID);
    }

}
