/*
 * Runs one request through the batch service with a comma-separated redis.host, so Redis is
 * reached through the cluster client. It checks that a worker's leftover updates are applied, and
 * that the per-thread progress shares add up to exactly 100.
 */
package com.zenronix.example;

import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskReqBO;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.JedisCluster;

import static com.zenronix.example.TestProcessor.addRows;
import static com.zenronix.example.TestProcessor.await;
import static com.zenronix.example.TestProcessor.awaitRows;
import static com.zenronix.example.TestProcessor.pendingUpdates;
import static com.zenronix.example.TestProcessor.request;
import static com.zenronix.example.TestProcessor.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Needs the Redis cluster that .ci/run starts on 127.0.0.1:7001-7003; seven threads share 100 unevenly. */
@SpringBootTest(properties = {"redis.host=127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003", "batchThreadNum=7"})
class ClusterModeTest {

    @Autowired
    private BatchService batchService;

    @Autowired
    private BatchTaskService batchTaskService;

    @Autowired
    private CacheClient cacheClient;

    @Test
    void aRequestIsProcessedThroughTheClusterClient() {
        JedisCluster cluster = cacheClient.getJedisCluster();
        List<BatchTaskReqBO> pending = addRows(batchTaskService, 1, null);
        cluster.del("updateTaskInfo");
        // Stores one worker's pending update for an existing row with flag false, after clearing
        // any older hash; the request below is expected to apply it and mark that row failed,
        // state 2.
        cluster.hset("updateTaskInfo", "worker", pendingUpdates(pending, false));

        Long taskId = batchService.batchDateProcess(request(3), new BatchGuavaRetryBO()).getTaskId();

        assertEquals(2, batchTaskService.queryBatchTaskSingle(row(pending.get(0).getId())).getData().getTaskState());
        BatchTaskBO first = awaitRows(batchTaskService, taskId, 3, 1).get(0);
        // With seven threads, each adds 100/7 = 14 and the last also adds 100%7 = 2, so 6×14 + 16
        // = 100 once all threads have ended.
        await("progress 100", () -> "100".equals(cluster.get(String.valueOf(taskId))));
        assertEquals(100L, batchTaskService.queryBatchTaskSingle(row(first.getId())).getData().getScheduleValue());
    }
}
