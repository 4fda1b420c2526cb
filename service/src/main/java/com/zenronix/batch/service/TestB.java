/*
 * Declares the same testData signature as TestA, in a separate interface.
 */
package com.zenronix.batch.service;

import com.zenronix.batch.service.bo.TestReqBO;
import com.zenronix.batch.service.bo.TestRspBO;

public interface TestB {

    TestRspBO testData(TestReqBO testReqBO);
}
