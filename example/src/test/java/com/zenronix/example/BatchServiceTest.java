/*
 * Runs the batch service, the task service and the retry component in one Spring Boot context
 * against the configured database and Redis. A shared test processor records each call's items,
 * and each test sets the processor's answer function. Every test starts with the processor reset
 * and the Redis hash updateTaskInfo deleted. Rows and progress are polled with await or awaitRows
 * instead of being read once after batchDateProcess returns.
 */
package com.zenronix.example;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchGuavaRetry;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchBatchRspBO;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchItemProcessorRspBO;
import com.zenronix.batch.bo.BatchReqBO;
import com.zenronix.batch.bo.BatchRetryReqBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.exception.BatchBusinessException;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static com.zenronix.example.TestProcessor.DONE;
import static com.zenronix.example.TestProcessor.addRows;
import static com.zenronix.example.TestProcessor.await;
import static com.zenronix.example.TestProcessor.awaitRows;
import static com.zenronix.example.TestProcessor.pendingUpdates;
import static com.zenronix.example.TestProcessor.redis;
import static com.zenronix.example.TestProcessor.request;
import static com.zenronix.example.TestProcessor.retry;
import static com.zenronix.example.TestProcessor.row;
import static com.zenronix.example.TestProcessor.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class BatchServiceTest {

    @Autowired
    private BatchService batchService;

    @Autowired
    private BatchTaskService batchTaskService;

    @Autowired
    private BatchGuavaRetry batchGuavaRetry;

    @Autowired
    private TestProcessor processor;

    @Autowired
    private CacheClient cacheClient;

    /**
     * Deleting the hash keeps entries left by an earlier test from being applied during this
     * test's requests, and the pending-updates test shows that the next request applies them.
     */
    @BeforeEach
    void clearPendingUpdates() {
        processor.reset();
        redis(cacheClient, jedis -> jedis.del("updateTaskInfo"));
    }

    @Test
    void everyItemBecomesARowThatTheProcessorMarksDone() {
        // Fewer items than batchThreadNum leave most slices empty; a second request must still work.
        for (int round = 0; round < 2; round++) {
            BatchBatchRspBO rspBO = batchService.batchDateProcess(request(3), new BatchGuavaRetryBO());

            assertEquals("0000", rspBO.getRespCode());
            assertNotNull(rspBO.getTaskId());
            List<BatchTaskBO> rows = awaitRows(batchTaskService, rspBO.getTaskId(), 3, 1);
            rows.forEach(row -> assertEquals(DONE, row.getResultInfo()));
            await("progress 100", () -> "100".equals(redis(cacheClient, jedis -> jedis.get(String.valueOf(rspBO.getTaskId())))));
        }
        // Two recorded calls over two rounds mean that each request's three items reached the
        // processor together in one non-empty call.
        assertEquals(2, processor.calls.size());
        assertTrue(processor.calls.stream().noneMatch(List::isEmpty));

        // Two items with the same content are two rows, and both are marked.
        BatchReqBO twins = request(1);
        twins.getData().add(twins.getData().get(0));
        awaitRows(batchTaskService, batchService.batchDateProcess(twins, new BatchGuavaRetryBO()).getTaskId(), 2, 1);
    }

    @Test
    void aRequestWithoutDataOrServiceNameIsRefused() {
        BatchReqBO noData = request(0);
        BatchBusinessException e = assertThrows(BatchBusinessException.class,
                () -> batchService.batchDateProcess(noData, new BatchGuavaRetryBO()));
        assertEquals("8888", e.getCode());
        assertEquals("没有需要处理的数据！", e.getMessage());

        BatchReqBO noServiceName = request(1);
        // Only the name is blanked and one item remains, so this refusal comes from the empty
        // service name.
        noServiceName.setServiceName("");
        e = assertThrows(BatchBusinessException.class, () -> batchService.batchDateProcess(noServiceName, new BatchGuavaRetryBO()));
        assertEquals("没有服务名！", e.getMessage());

        // An item too long for the message column: its rows cannot be stored.
        BatchReqBO tooLong = request(1);
        tooLong.getData().add(String.join("", Collections.nCopies(70_000, "x")));
        e = assertThrows(BatchBusinessException.class, () -> batchService.batchDateProcess(tooLong, new BatchGuavaRetryBO()));
        assertEquals("8888", e.getCode());
        // No processor call is recorded, so the request that is refused for its long item passes
        // nothing on.
        assertTrue(processor.calls.isEmpty());
    }

    @Test
    void aFailingSliceIsCalledAgainUnderTheRetryPolicy() {
        // Because calls.size() is 1 during the first call, only that call fails, and the next
        // attempt succeeds, which gives two calls.
        processor.answer = items -> processor.calls.size() == 1 ? "9999" : "0000";
        awaitRows(batchTaskService, batchService.batchDateProcess(request(3), retry(3, true)).getTaskId(), 3, 1)
                .forEach(row -> assertEquals(DONE, row.getResultInfo()));
        assertEquals(2, processor.calls.size());

        processor.reset();
        processor.answer = items -> "9999";
        awaitRows(batchTaskService, batchService.batchDateProcess(request(3), retry(2, true)).getTaskId(), 3, 2);
        // The count of three is the slice's first call followed by two attempts under retry(2,
        // true), the same policy that gives two calls when the retry is called directly below.
        assertEquals(3, processor.calls.size());

        processor.reset();
        processor.answer = items -> "9999";
        awaitRows(batchTaskService, batchService.batchDateProcess(request(3), retry(3, false)).getTaskId(), 3, 2);
        // With the flag false, no attempt follows the failing first call.
        assertEquals(1, processor.calls.size());
    }

    @Test
    void theRetryCalledDirectlyGivesTheFirstSuccessOrNull() {
        BatchRetryReqBO reqBO = new BatchRetryReqBO();
        reqBO.setData(Collections.singletonList("item"));
        reqBO.setServiceName("testProcessor");
        // The answer fails while fewer than three calls are recorded, so the third attempt is the
        // first success and its response is returned.
        processor.answer = items -> processor.calls.size() < 3 ? "9999" : "0000";
        Object result = batchGuavaRetry.batchTaskGuavaRetry(reqBO, retry(3, true));
        assertEquals("0000", ((BatchItemProcessorRspBO) result).getRespCode());
        assertEquals(3, processor.calls.size());

        processor.reset();
        processor.answer = items -> "9999";
        assertNull(batchGuavaRetry.batchTaskGuavaRetry(reqBO, retry(2, true)));
        assertEquals(2, processor.calls.size());
        assertNull(batchGuavaRetry.batchTaskGuavaRetry(reqBO, retry(2, false)));
        // The count stays at 2, so with the flag false the retry returns null without calling the
        // processor.
        assertEquals(2, processor.calls.size());

        // The policy's wait lies between the calls.
        BatchGuavaRetryBO waiting = retry(2, true);
        waiting.setWaitTimeSeconds(1);
        long start = System.currentTimeMillis();
        assertNull(batchGuavaRetry.batchTaskGuavaRetry(reqBO, waiting));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // Two attempts separated by a one-second wait take at least 1000 ms and raise the count
        // from 2 to 4.
        assertEquals(4, processor.calls.size());
    }

    @Test
    void theSameRequestAgainResumesOnlyItsUndealtRows() {
        BatchReqBO reqBO = request(3);
        AtomicBoolean release = new AtomicBoolean();
        // The answer blocks until release is set, which keeps the first run busy while the same
        // request is sent again.
        processor.answer = items -> {
            await("release", () -> release.get());
            return "0000";
        };
        Long taskId = batchService.batchDateProcess(reqBO, new BatchGuavaRetryBO()).getTaskId();
        // Waiting for the first call ensures that the first run has reached the processor before
        // the duplicate is sent.
        await("the first call", () -> processor.calls.size() == 1);
        // Sent again while the first run is still at work: nothing is handed on twice.
        assertEquals(taskId, batchService.batchDateProcess(reqBO, new BatchGuavaRetryBO()).getTaskId());
        release.set(true);
        BatchTaskBO first = awaitRows(batchTaskService, taskId, 3, 1).get(0);
        await("progress 100", () -> "100".equals(redis(cacheClient, jedis -> jedis.get(String.valueOf(taskId)))));
        // Still one call: the duplicate returned the same task id and passed no items on.
        assertEquals(1, processor.calls.size());
        BatchTaskReqBO reopen = row(first.getId());
        // Setting one finished row back to state 0 makes it the only undealt row for the next
        // identical request.
        reopen.setTaskState(0);
        batchTaskService.updateBatchTask(reopen);
        processor.reset();

        // Sent again until the first run's workers have all ended and the undealt row is resumed.
        await("the resume", () -> taskId.equals(batchService.batchDateProcess(reqBO, new BatchGuavaRetryBO()).getTaskId())
                && !processor.calls.isEmpty());

        awaitRows(batchTaskService, taskId, 3, 1);
        // The single call holds exactly the reopened row's message, parsed from its stored JSON,
        // so the other two rows were not handed on again.
        assertEquals(Collections.singletonList(Collections.singletonList(JSON.parse(first.getMessage()))), processor.calls);
    }

    @Test
    void pendingUpdatesLeftInRedisAreWrittenByTheNextRequest() {
        List<BatchTaskReqBO> rows = addRows(batchTaskService, 2, null);
        // Both rows' pending updates are placed under the hash field worker before any request
        // runs.
        redis(cacheClient, jedis -> jedis.hset("updateTaskInfo", "worker", pendingUpdates(rows, true)));

        // This request's own item is not checked, because it serves only to trigger the write of
        // the pending updates.
        batchService.batchDateProcess(request(1), new BatchGuavaRetryBO());

        for (BatchTaskReqBO row : rows) {
            BatchTaskBO stored = batchTaskService.queryBatchTaskList(row(row.getId())).getData().get(0);
            // State 1 and the DONE result here come from the pending updates, since the processor
            // never received these rows.
            assertEquals(1, stored.getTaskState());
            assertEquals(DONE, stored.getResultInfo());
        }
        // After the write, the worker field is gone from the hash.
        assertFalse(redis(cacheClient, jedis -> jedis.hexists("updateTaskInfo", "worker")).booleanValue());
    }

    @Test
    void tasksFinishedThirtyDaysAgoAreDeleted() {
        // Thirty-one days is 31 * 24 * 3600 * 1000 = 2,678,400,000 ms, which is beyond the int
        // range, so the product starts from the long literal 31L.
        Long expired = addRows(batchTaskService, 2, new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000)).get(0).getTaskId();
        Long recent = addRows(batchTaskService, 1, new Date()).get(0).getTaskId();

        batchService.batchDateProcess(request(1), new BatchGuavaRetryBO());

        // The expired task's deletion is polled, while the recent task is checked once afterwards
        // and must keep its single row.
        await("the expired task's deletion", () -> batchTaskService.queryBatchTaskList(task(expired)).getData().isEmpty());
        assertEquals(1, batchTaskService.queryBatchTaskList(task(recent)).getData().size());
    }

}
