package com.zenronix.batch.api;

import com.ohaotian.plugin.base.bo.RspPage;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskListRspBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.bo.BatchTaskRspBO;

import java.util.List;

/**
 * 批量任务管理
 * */
public interface BatchTaskService {

    /**
     * 查询批量任务-单个
     * @param batchTaskReqBO
     * **/
    BatchTaskRspBO queryBatchTaskSingle(BatchTaskReqBO batchTaskReqBO);

    /**
     * 查询批量任务-批量
     * @param batchTaskReqBO
     * **/
    BatchTaskListRspBO queryBatchTaskList(BatchTaskReqBO batchTaskReqBO);

    /**
     * 查询批量任务-条件匹配
     * @param batchTaskReqBO
     * **/
    public BatchTaskListRspBO queryBatchTaskNoDealList(BatchTaskReqBO batchTaskReqBO);

    /**
     * 查询批量任务-条件匹配 批量返回
     * @param batchTaskReqBO
     * **/
    public BatchTaskListRspBO queryBatchToTaskList(BatchTaskReqBO batchTaskReqBO);

    /**
     * 查询批量任务-分页
     * @param batchTaskReqBO
     * **/
    RspPage<BatchTaskBO> queryBatchTaskListPage(BatchTaskReqBO batchTaskReqBO);

    /**
     * 新增批量任务-单个
     * @param batchTaskReqBO
     * **/
    BatchTaskRspBO addBatchTask(BatchTaskReqBO batchTaskReqBO);

    /**
     * 新增批量任务-批量
     * @param batchTaskReqBOList
     * **/
    BatchTaskListRspBO addListBatchTask(List<BatchTaskReqBO> batchTaskReqBOList);

    /**
     * 更新批量任务-单个
     * @param batchTaskReqBO
     * **/
    BatchTaskRspBO updateBatchTask(BatchTaskReqBO batchTaskReqBO);

    /**
     * 更新批量任务-批量
     * @param batchTaskReqBOList
     * **/
    BatchTaskRspBO updateBatchTaskList(List<BatchTaskReqBO> batchTaskReqBOList);

    /**
     * 保存批量任务-自适应（没有 则插入，有则更新）
     * @param batchTaskReqBO
     * **/
    BatchTaskRspBO saveBatchTask(BatchTaskReqBO batchTaskReqBO);

    /**
     * 删除批量任务-单个
     * @param batchTaskReqBO
     * **/
    BatchTaskRspBO deleteBatchTask(BatchTaskReqBO batchTaskReqBO);

    /**
     * 删除批量任务-批量
     * @param batchTaskReqBOList
     * **/
    BatchTaskRspBO deleteBatchTaskList(List<BatchTaskReqBO> batchTaskReqBOList);
}
