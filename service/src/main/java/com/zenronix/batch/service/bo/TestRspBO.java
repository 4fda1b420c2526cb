/*
 * Response type for the testData calls, adding no fields to RspBaseBO's code and description.
 */
package com.zenronix.batch.service.bo;

import lombok.Data;

@Data
public class TestRspBO extends RspBaseBO {
    private static final long serialVersionUID = -6842031935771732798L;
}
