/*
 * Declares query, save, add, update and delete operations on batch task records, each driven by a
 * BatchTaskReqBO request. Single-record calls return BatchTaskRspBO, list queries return
 * BatchTaskListRspBO, and the paged query returns an RspPage of BatchTaskBO.
 */
package com.zenronix.batch.service;

import com.ohaotian.plugin.base.bo.RspPage;
import com.zenronix.batch.service.bo.BatchTaskBO;
import com.zenronix.batch.service.bo.BatchTaskListRspBO;
import com.zenronix.batch.service.bo.BatchTaskReqBO;
import com.zenronix.batch.service.bo.BatchTaskRspBO;

import java.util.List;

public interface BatchTaskService {
    /**
     * 查询单条批量数据
     * @param batchTaskReqBO
     * @return
     */
    BatchTaskRspBO queryBatchTaskSingle(BatchTaskReqBO batchTaskReqBO);

    /**
     * 查询批量数据列表
     * @param batchTaskReqBO
     * @return
     */
    BatchTaskListRspBO queryBatchTaskList(BatchTaskReqBO batchTaskReqBO);

    BatchTaskListRspBO queryBatchTaskNoDealList(BatchTaskReqBO batchTaskReqBO);

    /**
     * Paged counterpart of queryBatchTaskList, returning RspPage instead of the list response
     * type.
     */
    RspPage<BatchTaskBO> queryBatchTaskListPage(BatchTaskReqBO batchTaskReqBO);

    /**
     * 保存批量数据
     * @param batchTaskReqBO
     * @return
     */
    BatchTaskRspBO saveBatchTask(BatchTaskReqBO batchTaskReqBO);


    BatchTaskRspBO addBatchTask(BatchTaskReqBO batchTaskReqBO);

    /**
     * Bulk form of addBatchTask: it takes one request per record and answers with a single list
     * response.
     */
    BatchTaskListRspBO addListBatchTask(List<BatchTaskReqBO> batchTaskReqBOList);

    BatchTaskRspBO updateBatchTask(BatchTaskReqBO batchTaskReqBO);

    /**
     * 删除批量数据
     * @param batchTaskReqBO
     * @return
     */
    BatchTaskRspBO deleteBatchTask(BatchTaskReqBO batchTaskReqBO);
}
