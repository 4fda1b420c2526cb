package com.zenronix.example;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchItemProcessor;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchItemProcessorRspBO;
import com.zenronix.batch.bo.BatchReqBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.bo.BatchTaskUpdateBO;
import com.zenronix.batch.util.Sequence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test processor: records every list the plug-in hands in and answers the respCode that
 * {@link #answer} gives for it; also holds the tests' small helpers.
 */
@Component("testProcessor")
public class TestProcessor implements BatchItemProcessor<Object> {

    /** result_info of a slice that answered 0000. */
    public static final String DONE = "{\"respCode\":\"0000\"}";

    public final List<List<Object>> calls = new CopyOnWriteArrayList<>();

    public volatile Function<List<Object>, String> answer;

    public TestProcessor() {
        reset();
    }

    public void reset() {
        calls.clear();
        answer = items -> "0000";
    }

    @Override
    public BatchItemProcessorRspBO batchProcess(List<Object> items) {
        calls.add(new ArrayList<>(items));
        BatchItemProcessorRspBO rspBO = new BatchItemProcessorRspBO();
        rspBO.setRespCode(answer.apply(items));
        return rspBO;
    }

    /** A request of n items to this processor, new on every run. */
    public static BatchReqBO request(int n) {
        BatchReqBO reqBO = new BatchReqBO();
        List<Object> data = new ArrayList<>();
        String run = UUID.randomUUID().toString();
        for (int i = 0; i < n; i++) {
            data.add(run + "-" + i);
        }
        reqBO.setData(data);
        reqBO.setServiceName("testProcessor");
        return reqBO;
    }

    public static BatchGuavaRetryBO retry(int count, boolean flag) {
        BatchGuavaRetryBO retryBO = new BatchGuavaRetryBO();
        retryBO.setRetryCount(count);
        retryBO.setWaitTimeSeconds(0);
        retryBO.setRetryFlag(flag);
        return retryBO;
    }

    /** Adds n rows of one new task, finished at finishTime (null: not finished). */
    public static List<BatchTaskReqBO> addRows(BatchTaskService service, int n, Date finishTime) {
        long taskId = Sequence.getInstance().nextId();
        List<BatchTaskReqBO> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            BatchTaskReqBO row = task(taskId);
            row.setMessage("\"" + taskId + "-" + i + "\"");
            row.setServiceName("testProcessor");
            row.setFinishTime(finishTime);
            rows.add(row);
        }
        service.addListBatchTask(rows);
        return rows;
    }

    /** The updates of these rows as a worker leaves them in updateTaskInfo. */
    public static String pendingUpdates(List<BatchTaskReqBO> rows, boolean flag) {
        List<BatchTaskUpdateBO> updates = new ArrayList<>();
        for (BatchTaskReqBO row : rows) {
            BatchTaskUpdateBO update = new BatchTaskUpdateBO();
            update.setId(row.getId());
            update.setObject(JSON.parse(row.getMessage()));
            update.setFlag(flag);
            update.setResult(JSON.parseObject(DONE));
            updates.add(update);
        }
        return JSON.toJSONString(updates);
    }

    /** Waits until the task has n finished rows, all at the task state. */
    public static List<BatchTaskBO> awaitRows(BatchTaskService service, Long taskId, int n, int taskState) {
        await("rows at " + taskState, () -> service.queryBatchTaskList(task(taskId)).getData().stream()
                .filter(row -> row.getTaskState() == taskState && row.getFinishTime() != null).count() == n);
        return service.queryBatchTaskList(task(taskId)).getData();
    }

    /** Runs one call on a pooled single-node connection. */
    public static <T> T redis(CacheClient cacheClient, Function<Jedis, T> call) {
        try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
            return call.apply(jedis);
        }
    }

    /** A condition on the task id. */
    public static BatchTaskReqBO task(Long taskId) {
        BatchTaskReqBO reqBO = new BatchTaskReqBO();
        reqBO.setTaskId(taskId);
        return reqBO;
    }

    /** A condition on the row id. */
    public static BatchTaskReqBO row(Long id) {
        BatchTaskReqBO reqBO = new BatchTaskReqBO();
        reqBO.setId(id);
        return reqBO;
    }

    /** Waits up to 20 seconds for the condition. */
    public static void await(String what, Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }
}
