/*
 * Declares the batch data entry point: it takes a request plus retry settings and returns a batch
 * response.
 */
package com.zenronix.batch.api;

import com.zenronix.batch.bo.BatchBatchRspBO;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchReqBO;

public interface BatchService {

    /**
     * 批量数据处理
     * @param batchReqBO
     * @param guavaRetryBO
     * **/
    BatchBatchRspBO batchDateProcess(BatchReqBO batchReqBO, BatchGuavaRetryBO guavaRetryBO);
}
