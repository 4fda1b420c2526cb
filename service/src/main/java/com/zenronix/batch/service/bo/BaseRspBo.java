/*
 * Response base that adds a response code and a description on top of RspBo, with Lombok @Data
 * generating accessors, equals, hashCode and toString.
 */
package com.zenronix.batch.service.bo;

import lombok.Data;

/**
 * 基础返回类
 */
@Data
public class BaseRspBo extends RspBo {

    private static final long serialVersionUID = 1L;

    /**
     * 应答编码
     */
    private String respCode;

    /**
     * 应答描述
     */
    private String respDesc;

}
