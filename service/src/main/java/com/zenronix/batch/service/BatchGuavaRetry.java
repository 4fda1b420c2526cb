/*
 * Declares a single operation that takes a BatchRetryReqBO request and returns an untyped Object
 * result.
 */
package com.zenronix.batch.service;

import com.zenronix.batch.service.bo.BatchRetryReqBO;

public interface BatchGuavaRetry {

    Object batchTaskGuavaRetry(BatchRetryReqBO retryReqBO);
}
