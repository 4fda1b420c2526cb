/*
 * Carries the items to process and the name of the Spring bean whose batchProcess method handles
 * them; the whole object is hashed to md5 to spot a repeated request.
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 批量数据处理请求
 * */
@Data
public class BatchReqBO implements Serializable {

    private static final long serialVersionUID = 4163780525871146501L;

    /**
     * 待处理数据
     * */
    private List<Object> data;

    /**
     * 处理服务的bean名称
     * */
    private String serviceName;
}
