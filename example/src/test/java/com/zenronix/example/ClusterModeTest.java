package com.zenronix.example;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.bo.BatchTaskUpdateBO;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.JedisCluster;

import static com.zenronix.example.TestProcessor.addRows;
import static com.zenronix.example.TestProcessor.await;
import static com.zenronix.example.TestProcessor.request;
import static com.zenronix.example.TestProcessor.row;
import static com.zenronix.example.TestProcessor.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Needs the Redis cluster that .ci/run starts on 127.0.0.1:7001-7003. */
@SpringBootTest(properties = "redis.host=127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003")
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
        BatchTaskReqBO pending = addRows(batchTaskService, 1, null).get(0);
        BatchTaskUpdateBO update = new BatchTaskUpdateBO();
        update.setId(pending.getId());
        update.setObject(JSON.parse(pending.getMessage()));
        update.setFlag(false);
        cluster.del("updateTaskInfo");
        cluster.hset("updateTaskInfo", "worker", JSON.toJSONString(Collections.singletonList(update)));

        Long taskId = batchService.batchDateProcess(request(3), new BatchGuavaRetryBO()).getTaskId();

        assertEquals(2, batchTaskService.queryBatchTaskSingle(row(pending.getId())).getData().getTaskState());
        await("rows at 1", () -> batchTaskService.queryBatchTaskList(task(taskId)).getData().stream()
                .filter(row -> row.getTaskState() == 1).count() == 3);
        await("progress 100", () -> "100".equals(cluster.get(String.valueOf(taskId))));
        BatchTaskBO first = batchTaskService.queryBatchTaskList(task(taskId)).getData().get(0);
        assertEquals(100L, batchTaskService.queryBatchTaskSingle(row(first.getId())).getData().getScheduleValue());
    }
}
