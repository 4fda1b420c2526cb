/*
 * Returns task rows from a query, or, after an insert, the map from message JSON to comma-joined
 * row ids, together with the task id.
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 批量任务响应-批量
 * */
@Data
public class BatchTaskListRspBO extends BatchRspBaseBO {

    private static final long serialVersionUID = -6175942286011384727L;

    /**
     * Rows returned by a query, such as a resumed task's unprocessed rows.
     */
    private List<BatchTaskBO> data;

    /**
     * 数据内容 -> 行id
     * */
    private Map<String, String> stringMap;

    /**
     * 任务id
     * */
    private Long taskId;
}
