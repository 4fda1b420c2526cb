/*
 * Builds 64-bit ids from one shared instance: milliseconds since EPOCH shifted left 22 bits, then
 * the center id at bit 17, the machine id at bit 12 and a 12-bit counter. Because nextId is
 * synchronized, callers take turns over the shared lastTimestamp and sequence.
 */
package com.zenronix.batch.util;

/**
 * 雪花算法id：时间戳(毫秒) + 数据中心id(5位) + 机器id(5位) + 毫秒内序列(12位)
 */
public class Sequence {

    /**
     * 时间戳起点 2020-01-01 00:00:00 UTC
     */
    private static final long EPOCH = 1577836800000L;

    private static final long SEQUENCE_MASK = (1L << 12) - 1;

    private static final Sequence INSTANCE = new Sequence(RandomUtil.randomCenterId(), RandomUtil.randomMachineId());

    private final long centerId;

    private final long machineId;

    private long lastTimestamp = -1L;

    private long sequence;

    private Sequence(long centerId, long machineId) {
        this.centerId = centerId;
        this.machineId = machineId;
    }

    public static Sequence getInstance() {
        return INSTANCE;
    }

    public synchronized long nextId() {
        // A clock that steps back keeps the last timestamp, so ids never repeat.
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            // A third call in the same millisecond turns sequence from 1 to 2, and after 4095 the
            // mask wraps it to 0.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // 毫秒内序列用完，借用下一毫秒
                timestamp++;
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = timestamp;
        // 5 ms after EPOCH with center 1, machine 2 and sequence 3, this gives 20971520 + 131072 +
        // 8192 + 3 = 21110787.
        return ((timestamp - EPOCH) << 22) | (centerId << 17) | (machineId << 12) | sequence;
    }
}
