/*
 * Shared string constants: three batch result values, "1" to "3", and one underscore-prefixed
 * suffix string.
 */
package com.zenronix.batch.service.constants;

public class CommConstant {
    /**
     * 批量数据返回结果枚举
     */
    public static final String RESULTA = "1";
    public static final String RESULTB = "2";

    public static final String RESULTC = "3";

    public static final String STATUS = "_Status";


}
