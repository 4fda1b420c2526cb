/*
 * Wraps a single task row together with the inherited response code.
 */
package com.zenronix.batch.bo;

import lombok.Data;

/**
 * 批量任务响应-单个
 * */
@Data
public class BatchTaskRspBO extends BatchRspBaseBO {

    private static final long serialVersionUID = 1938466235407925106L;

    private BatchTaskBO data;
}
