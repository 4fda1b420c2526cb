/*
 * Gives TestB a testData that returns null, and as a BatchItemProcessor of TestReqBO wraps each
 * incoming list in a BatchReqBO addressed to service name "testA" and passes it to
 * BatchService.batchDateProcess, itself returning null.
 */
package com.zenronix.batch.repository.impl;

import com.zenronix.batch.service.BatchItemProcessor;
import com.zenronix.batch.service.BatchService;
import com.zenronix.batch.service.TestB;
import com.zenronix.batch.service.bo.BatchReqBO;
import com.zenronix.batch.service.bo.TestReqBO;
import com.zenronix.batch.service.bo.TestRspBO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestBImpl implements TestB, BatchItemProcessor<TestReqBO> {

    @Autowired
    private BatchService batchService;

    @Override
    public TestRspBO testData(TestReqBO reqBO) {
        return null;
    }

    @Override
    public Object batchProcess(List<TestReqBO> reqBO) {
        BatchReqBO batchReqBO  = new BatchReqBO();
        batchReqBO.setData(reqBO);
        batchReqBO.setServiceName("testA");
        batchService.batchDateProcess(batchReqBO);
        return null;
    }
}
