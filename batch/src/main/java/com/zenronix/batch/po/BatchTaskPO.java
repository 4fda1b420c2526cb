/*
 * Holds one batch task row, which BatchTaskServiceImpl copies by field name to and from its
 * request objects, response objects and the mapper.
 */
package com.zenronix.batch.po;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 任务表 batch_task
 * */
@Data
public class BatchTaskPO implements Serializable {

    private static final long serialVersionUID = 6389215740683117529L;

    private Long id;

    private Long taskId;

    private String message;

    private String serviceName;

    private Integer taskState;

    private String resultInfo;

    private Date createTime;

    private Date finishTime;
}
