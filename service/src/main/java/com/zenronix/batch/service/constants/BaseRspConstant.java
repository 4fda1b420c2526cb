/*
 * Paired code and description strings for success and failure, matching the respCode and respDesc
 * fields of the response base classes.
 */
package com.zenronix.batch.service.constants;

/**
 * 服务返回码
 */
public class BaseRspConstant {

    /**
     * 成功
     */
    public static final String RSP_CODE_SUCCESS = "0000";
    public static final String RSP_DESC_SUCCESS = "成功";

    /**
     * 失败
     */
    public static final String RSP_CODE_FAIL = "8888";
    public static final String RSP_DESC_FAIL = "失败";
}
