/*
 * One item's outcome from a worker, turned into a row update; a list of these stays as JSON in the
 * updateTaskInfo Redis hash until the database update completes.
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;

/**
 * 任务行更新参数
 * */
@Data
public class BatchTaskUpdateBO implements Serializable {

    private static final long serialVersionUID = 3506287419952637240L;

    /**
     * 行id
     * */
    private Long id;

    /**
     * 数据内容
     * */
    private Object object;

    /**
     * 是否处理成功
     * */
    private Boolean flag;

    /**
     * 处理结果
     * */
    private Object result;
}
