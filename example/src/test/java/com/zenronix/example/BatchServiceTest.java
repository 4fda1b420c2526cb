package com.zenronix.example;

import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchBatchRspBO;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskReqBO;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;

import static com.zenronix.example.TestProcessor.await;
import static com.zenronix.example.TestProcessor.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

@SpringBootTest
class BatchServiceTest {

    @Autowired
    private BatchService batchService;

    @Autowired
    private BatchTaskService batchTaskService;

    @Autowired
    private TestProcessor processor;

    @Autowired
    private CacheClient cacheClient;

    @BeforeEach
    void clearPendingUpdates() {
        processor.reset();
        redis("del", "updateTaskInfo");
    }

    @Test
    void everyItemBecomesARowThatTheProcessorMarksDone() {
        BatchBatchRspBO rspBO = batchService.batchDateProcess(request(4), new BatchGuavaRetryBO());

        assertEquals("0000", rspBO.getRespCode());
        assertNotNull(rspBO.getTaskId());
        List<BatchTaskBO> rows = awaitRows(rspBO.getTaskId(), 4, 1);
        rows.forEach(row -> assertEquals("{\"respCode\":\"0000\"}", row.getResultInfo()));
        await("progress", () -> redis("get", String.valueOf(rspBO.getTaskId())) != null);
    }

    /** Waits until the task has n rows, all at the task state. */
    private List<BatchTaskBO> awaitRows(Long taskId, int n, int taskState) {
        BatchTaskReqBO reqBO = new BatchTaskReqBO();
        reqBO.setTaskId(taskId);
        await("rows at " + taskState, () -> batchTaskService.queryBatchTaskList(reqBO).getData().stream()
                .filter(row -> row.getTaskState() == taskState && row.getFinishTime() != null).count() == n);
        return batchTaskService.queryBatchTaskList(reqBO).getData();
    }

    private String redis(String command, String key) {
        try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
            return "del".equals(command) ? String.valueOf(jedis.del(key)) : jedis.get(key);
        }
    }
}
