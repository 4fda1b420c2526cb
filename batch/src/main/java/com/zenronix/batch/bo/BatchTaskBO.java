/*
 * One stored row per input item: the item as JSON, the bean that handles it, and a state that
 * moves from 0 to 1 (success) or 2 (failure).
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 批量任务
 * */
@Data
public class BatchTaskBO implements Serializable {

    private static final long serialVersionUID = 7731405942316587016L;

    /**
     * Row id, unique per item; taskId instead groups all rows of one batch.
     */
    private Long id;

    /**
     * 任务id
     * */
    private Long taskId;

    /**
     * 数据内容
     * */
    private String message;

    /**
     * 处理服务的bean名称
     * */
    private String serviceName;

    /**
     * 任务状态 0未处理 1成功 2失败
     * */
    private Integer taskState;

    /**
     * 处理结果
     * */
    private String resultInfo;

    private Date createTime;

    /**
     * Set when a row's outcome is recorded; the expiry cleanup deletes rows whose finish time is
     * at least batchTaskExpiredTime whole days old.
     */
    private Date finishTime;

    /**
     * 任务进度
     * */
    private Long scheduleValue;
}
