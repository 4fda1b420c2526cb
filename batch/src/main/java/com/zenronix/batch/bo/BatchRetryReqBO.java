/*
 * Holds one worker's slice of items and the target bean name, passed to the retry service when the
 * first call does not return respCode "0000".
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 重试请求
 * */
@Data
public class BatchRetryReqBO implements Serializable {

    private static final long serialVersionUID = 2849301856027439735L;

    /**
     * 重试数据
     * */
    private List data;

    /**
     * 处理服务的bean名称
     * */
    private String serviceName;
}
