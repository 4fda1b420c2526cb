/*
 * Contract for beans whose batchProcess(List) the retry service invokes reflectively.
 */
package com.zenronix.batch.api;

import com.zenronix.batch.bo.BatchItemProcessorRspBO;

import java.util.List;

/**
 * 处理类
 */
public interface BatchItemProcessor<T> {
    BatchItemProcessorRspBO batchProcess(List<T> items);
}
