/*
 * Response type of batchProcess; it inherits a respCode that defaults to success.
 */
package com.zenronix.batch.bo;

/**
 * 处理逻辑返回信息
 */
public class BatchItemProcessorRspBO extends BatchRspBaseBO {

    private static final long serialVersionUID = -8774926817278552899L;

}
