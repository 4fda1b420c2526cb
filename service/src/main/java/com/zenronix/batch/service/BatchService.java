/*
 * Declares a single batch data processing call that takes a BatchReqBO request and returns a
 * BatchRspBO response.
 */
package com.zenronix.batch.service;

import com.zenronix.batch.service.bo.BatchReqBO;
import com.zenronix.batch.service.bo.BatchRspBO;

public interface BatchService {

    /**
     * 批量数据处理服务
     * @param batchReqBO
     * @return
     */
    BatchRspBO batchDateProcess(BatchReqBO batchReqBO);
}
