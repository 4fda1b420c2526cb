/*
 * Shared string constants. BatchGuavaRetryImpl reads RESPCODE as the JSON property it checks and
 * CODE_VALUE as the success value, which equals BatchBaseRspConstant.RSP_CODE_SUCCESS and
 * BatchRspBaseBO's default respCode.
 */
package com.zenronix.batch.constant;

/**
 * If CODE_VALUE were changed without changing that default, untouched success responses would fail
 * the check and be retried.
 */
public class CommConstant {

    /**
     * 当前分批次 任务处理数量
     * */
    public final static String RESULTA = "1";

    /**
     * 相同分批次 任务处理数量
     * */
    public final static String RESULTB = "2";

    /**
     * 其他分批次 待处理任务数量
     * */
    public final static String RESULTC = "3";

    /**
     * 状态常量值
     * */
    public final static String STATUS = "_Status";

    /**
     * 返回信息常量值
     * */
    public final static String CODE = "code";

    /**
     * 返回信息常量值
     * */
    public final static String RESPCODE = "respCode";
    
    /**
     * 返回信息常量值 成功
     * */
    public final static String CODE_VALUE = "0000";

    /**
     * 插入缓存
     * */
    public static final String INSERT_REDIS_KEY = "insertRedisKey";

    /**
     * 删除缓存
     * */
    public static final String DELETE_REDIS_KEY = "deleteRedisKey";

    /**
     * 修改任务状态
     * */
    public static final String UPDATE_TASK_INFO = "updateTaskInfo";
}
