/*
 * Base response whose respCode starts as "0000", so a response counts as successful to the retry
 * check unless a failure code is set.
 */
package com.zenronix.batch.bo;

import com.zenronix.batch.constant.BatchBaseRspConstant;
import lombok.Data;

import java.io.Serializable;

/**
 * 通用响应体
 * */
@Data
public class BatchRspBaseBO implements Serializable {

    private static final long serialVersionUID = 9067430778759546689L;

    /**
     * 返回编码
     * **/
    private String respCode = BatchBaseRspConstant.RSP_CODE_SUCCESS;

    /**
     * 返回描述
     * **/
    private String respDesc;
}
