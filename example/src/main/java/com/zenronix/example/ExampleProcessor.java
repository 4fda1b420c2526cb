/*
 * Implements BatchItemProcessor for string items by logging the list it receives and returning a
 * response in which only the success code is set.
 */
package com.zenronix.example;

import com.zenronix.batch.api.BatchItemProcessor;
import com.zenronix.batch.bo.BatchItemProcessorRspBO;
import com.zenronix.batch.constant.BatchBaseRspConstant;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Example processor: logs the items it gets and answers respCode 0000.
 */
@Component("exampleProcessor")
public class ExampleProcessor implements BatchItemProcessor<String> {

    private static final Logger log = LoggerFactory.getLogger(ExampleProcessor.class);

    @Override
    public BatchItemProcessorRspBO batchProcess(List<String> items) {
        log.info("exampleProcessor got {}", items);
        BatchItemProcessorRspBO rspBO = new BatchItemProcessorRspBO();
        // The items are not checked, so every call reports success, including a call with an empty
        // list.
        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }
}
