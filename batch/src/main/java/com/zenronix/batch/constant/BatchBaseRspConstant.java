package com.zenronix.batch.constant;

/**
 * 基础响应状态码
 * */
public class BatchBaseRspConstant {

    /**
     * 基础响应状态码 成功
     * */
    public static final String RSP_CODE_SUCCESS = "0000";

    /**
     * 基础响应说明 成功
     * */
    public static final String RSP_DESC_SUCCESS = "成功";

    /**
     * 基础响应状态码 失败
     *
     * */
    public static final String RSP_CODE_FAIL = "8888";

    /**
     * 基础响应说明 失败
     * */
    public static final String RSP_DESC_FAIL = "失败";

}
