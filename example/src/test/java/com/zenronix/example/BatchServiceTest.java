package com.zenronix.example;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchBatchRspBO;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.bo.BatchTaskUpdateBO;
import com.zenronix.batch.util.Sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;

import static com.zenronix.example.TestProcessor.await;
import static com.zenronix.example.TestProcessor.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        redis(jedis -> jedis.del("updateTaskInfo"));
    }

    @Test
    void everyItemBecomesARowThatTheProcessorMarksDone() {
        // Fewer items than batchThreadNum leave most slices empty; a second request must still work.
        for (int round = 0; round < 2; round++) {
            BatchBatchRspBO rspBO = batchService.batchDateProcess(request(3), new BatchGuavaRetryBO());

            assertEquals("0000", rspBO.getRespCode());
            assertNotNull(rspBO.getTaskId());
            List<BatchTaskBO> rows = awaitRows(rspBO.getTaskId(), 3, 1);
            rows.forEach(row -> assertEquals("{\"respCode\":\"0000\"}", row.getResultInfo()));
            await("progress 100", () -> "100".equals(redis(jedis -> jedis.get(String.valueOf(rspBO.getTaskId())))));
        }
        assertEquals(2, processor.calls.size());
        assertTrue(processor.calls.stream().noneMatch(List::isEmpty));
    }

    @Test
    void pendingUpdatesLeftInRedisAreWrittenByTheNextRequest() {
        List<BatchTaskReqBO> rows = new ArrayList<>();
        for (String message : Arrays.asList("\"p1\"", "\"p2\"")) {
            BatchTaskReqBO row = new BatchTaskReqBO();
            row.setTaskId(Sequence.getInstance().nextId());
            row.setMessage(message);
            rows.add(row);
        }
        batchTaskService.addListBatchTask(rows);
        List<BatchTaskUpdateBO> updates = new ArrayList<>();
        for (BatchTaskReqBO row : rows) {
            BatchTaskUpdateBO update = new BatchTaskUpdateBO();
            update.setId(row.getId());
            update.setObject(JSON.parse(row.getMessage()));
            update.setFlag(true);
            update.setResult(JSON.parseObject("{\"respCode\":\"0000\"}"));
            updates.add(update);
        }
        redis(jedis -> jedis.hset("updateTaskInfo", "worker", JSON.toJSONString(updates)));

        batchService.batchDateProcess(request(1), new BatchGuavaRetryBO());

        for (BatchTaskReqBO row : rows) {
            BatchTaskReqBO reqBO = new BatchTaskReqBO();
            reqBO.setId(row.getId());
            BatchTaskBO stored = batchTaskService.queryBatchTaskList(reqBO).getData().get(0);
            assertEquals(1, stored.getTaskState());
            assertEquals("{\"respCode\":\"0000\"}", stored.getResultInfo());
        }
    }

    /** Waits until the task has n rows, all at the task state. */
    private List<BatchTaskBO> awaitRows(Long taskId, int n, int taskState) {
        BatchTaskReqBO reqBO = new BatchTaskReqBO();
        reqBO.setTaskId(taskId);
        await("rows at " + taskState, () -> batchTaskService.queryBatchTaskList(reqBO).getData().stream()
                .filter(row -> row.getTaskState() == taskState && row.getFinishTime() != null).count() == n);
        return batchTaskService.queryBatchTaskList(reqBO).getData();
    }

    private <T> T redis(Function<Jedis, T> call) {
        try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
            return call.apply(jedis);
        }
    }
}
