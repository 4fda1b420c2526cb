/*
 * Holds retry settings for BatchGuavaRetryImpl: retryFlag false skips any call, retryCount caps
 * total attempts, and waitTimeSeconds is the fixed pause between attempts.
 */
package com.zenronix.batch.bo;

import lombok.Data;

import java.io.Serializable;

/**
 * 重试策略类
 * */
@Data
public class BatchGuavaRetryBO implements Serializable {

    private static final long serialVersionUID = 5521536017603381733L;

    /**
     * 重试次数
     * 默认重试3次
     * */
    private Integer retryCount = 3;

    /**
     * 等待时间(秒)
     * 默认等待五秒
     * */
    private Integer waitTimeSeconds = 5;

    /**
     * 是否重试
     * 默认重试
     * */
    private Boolean retryFlag = true;
}
