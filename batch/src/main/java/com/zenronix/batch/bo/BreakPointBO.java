/*
 * Tells whether a request's md5 already maps to a task id in Redis, and if it does, which task.
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;

/**
 * 断点信息
 * */
@Data
public class BreakPointBO implements Serializable {

    private static final long serialVersionUID = -1183679514106248023L;

    /**
     * 1 已处理过，3 未处理过
     * */
    private String result;

    /**
     * 任务id
     * */
    private String taskId;
}
