/*
 * Parameters for task-row inserts, updates, queries and deletes: inserts set taskId, message and
 * serviceName, while updates set id, state, finish time, result and message.
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 批量任务请求
 * */
@Data
public class BatchTaskReqBO implements Serializable {

    private static final long serialVersionUID = -2052714980917234451L;

    /**
     * Row id, which an update uses to select its row.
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
     * Set to the current time by each update that records an outcome.
     */
    private Date finishTime;

    /**
     * 页码
     * */
    private int pageNo;

    /**
     * 每页条数
     * */
    private int pageSize;
}
