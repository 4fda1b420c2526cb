/*
 * Reports the id of the task that a batch request created or resumed, alongside the inherited
 * response code and description.
 */
package com.zenronix.batch.bo;

import lombok.Data;

/**
 * 批量数据处理响应
 * */
@Data
public class BatchBatchRspBO extends BatchRspBaseBO {

    private static final long serialVersionUID = -3390263718214953072L;

    /**
     * 任务id
     * */
    private Long taskId;
}
