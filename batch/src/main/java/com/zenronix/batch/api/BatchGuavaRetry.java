package com.zenronix.batch.api;

import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchRetryReqBO;

/**
 * Guava 重试机制
 * */
public interface BatchGuavaRetry {

    /**
     * Guava 重试机制
     * @param batchRetryReqBO
     * @param guavaRetryBO
     * */
     Object batchTaskGuavaRetry(BatchRetryReqBO batchRetryReqBO, BatchGuavaRetryBO guavaRetryBO);
}
