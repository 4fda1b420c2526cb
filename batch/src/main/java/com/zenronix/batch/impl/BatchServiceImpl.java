/*
 * Records each item of a request as a task row, then splits the items across a fixed thread pool
 * whose workers call a Spring bean's batchProcess method by reflection and write each row's
 * outcome and result back. Redis, in cluster or single-node mode depending on whether redis.host
 * contains a comma, holds an MD5 of the request mapped to its task id, the task's percent progress
 * under the task id, and a hash "updateTaskInfo" of staged update lists per worker. A repeat of
 * the same request resumes its task by reloading the rows not yet dealt with, unless this process
 * is still running it. Each call first writes any staged updates left in Redis into the database
 * and starts an asynchronous cleanup of expired tasks. The public method returns once the workers
 * are queued, not when they finish.
 */
package com.zenronix.batch.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchGuavaRetry;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchBatchRspBO;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchReqBO;
import com.zenronix.batch.bo.BatchRetryReqBO;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskListRspBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.bo.BatchTaskUpdateBO;
import com.zenronix.batch.bo.BreakPointBO;
import com.zenronix.batch.constant.BatchBaseRspConstant;
import com.zenronix.batch.constant.CommConstant;
import com.zenronix.batch.exception.BatchBusinessException;
import com.zenronix.batch.util.Md5Value;
import com.zenronix.batch.util.Sequence;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * Implements ApplicationContextAware so that invokeService can look up the target bean by its name
 * at run time.
 */
@Service
public class BatchServiceImpl implements BatchService, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(BatchServiceImpl.class);

    /**
     * Supplies either a JedisCluster or a JedisPool; every Redis method picks between them with
     * the same comma test on host.
     */
    @Autowired
    private CacheClient cacheClient;

    /**
     * Only tested for a comma: a comma selects cluster mode, anything else selects a pooled
     * single-node connection.
     */
    @Value("${redis.host}")
    private String host;

    private ApplicationContext applicationContext;

    @Autowired
    private BatchTaskService batchTaskService;

    /**
     * Sets the pool size, the number of slices each batch is split into and the divisor for
     * progress shares. It must be at least 1, because a fixed thread pool rejects smaller sizes.
     */
    @Value("${batchThreadNum:10}")
    private Integer batchThreadNum;

    /**
     * Rows per insert chunk in getBatchTaskRspBO; each chunk is submitted to the same pool as the
     * workers.
     */
    @Value("${batchInsertTaskNum:3000}")
    private Integer batchInsertTaskNum;

    /**
     * A count of days, used both as the Redis expiry (days times 86,400 seconds) and as the age
     * limit in deleteExpiredTask.
     */
    @Value("${batchTaskExpiredTime:30}")
    private Integer batchTaskExpiredTime;

    /**
     * Shared by the insert chunks and the processing workers of every request.
     */
    private ExecutorService executor;

    /**
     * Each target bean must expose a public method with this name that takes one List parameter,
     * because getMethod only finds public methods with an exact parameter match.
     */
    private static final String methodName = "batchProcess";

    @PostConstruct
    private void initializeExecutor() {
        executor = Executors.newFixedThreadPool(batchThreadNum);
    }

    @PreDestroy
    private void shutdownExecutor() {
        // Queued and running workers still finish, but no new work is accepted.
        executor.shutdown();
    }

    /**
     * Tasks whose workers have not all ended in this process; a repeat of their request is not
     * resumed.
     */
    private final Set<Long> runningTasks = ConcurrentHashMap.newKeySet();

    /**
     * Called once for each slice whose first call fails; a non-empty return counts as success and
     * replaces the slice's result.
     */
    @Autowired
    private BatchGuavaRetry batchGuavaRetry;

    @Override
    public BatchBatchRspBO batchDateProcess(BatchReqBO reqBO, BatchGuavaRetryBO retryBO) {

        log.info("批量数据处理入参：{}", JSON.toJSONString(reqBO));

        // Both checks run before anything touches Redis or the database.
        if (CollectionUtils.isEmpty(reqBO.getData())) {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "没有需要处理的数据！");
        }

        if (StringUtils.isEmpty(reqBO.getServiceName())) {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "没有服务名！");
        }

        // Runs off the request thread and outside the service's pool; the future is discarded, so
        // a cleanup failure never reaches the caller.
        CompletableFuture.runAsync(() -> {
            this.deleteExpiredTask();
        });

        BatchBatchRspBO rspBO = new BatchBatchRspBO();

        //查询更新redis失败的列表更新进数据库
        redisKeyUpdateTask();

        // This digest is the Redis key that marks a repeat of the same request.
        String md5Value = Md5Value.getMd5Value(reqBO);

        //判断这一批是否已经处理过，已存在则1，否则3
        BreakPointBO breakPoint = getBreakPoint(md5Value);

        // RESULTA means the digest key already holds a task id.
        if (CommConstant.RESULTA.equals(breakPoint.getResult())) {
            //根据任务id查询没有处理的数据列表，继续执行
            this.getBreakPointTaskList(breakPoint.getTaskId(), md5Value, reqBO.getData().get(0).getClass(),retryBO);
            rspBO.setTaskId(Long.valueOf(breakPoint.getTaskId()));
        } else {
            // Inserts all rows first, returning a map from each item's message JSON to its
            // comma-joined row ids.
            BatchTaskListRspBO batchTaskRspBO = this.getBatchTaskRspBO(reqBO.getData(), reqBO.getServiceName());

            executorDeal(reqBO, batchTaskRspBO.getTaskId(), batchTaskRspBO.getStringMap(), md5Value,retryBO);
            rspBO.setTaskId(batchTaskRspBO.getTaskId());
        }

        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        rspBO.setRespDesc("成功");
        return rspBO;
    }

    /**
     * Rebuilds a request from the task's rows that are not yet dealt with and runs it again. It
     * returns without doing anything when the task is still running here or nothing is left; the
     * caller still reports the old task id.
     */
    private void getBreakPointTaskList(String taskId, String md5Value, Class clazz,BatchGuavaRetryBO retryBO) {
        // Its rows still at 0 are being processed by the first run.
        if (runningTasks.contains(Long.valueOf(taskId))) {
            return;
        }
        //根据任务id查询没处理的数据列表
        BatchTaskReqBO batchTaskReqBO = new BatchTaskReqBO();
        batchTaskReqBO.setTaskId(Long.valueOf(taskId));
        BatchTaskListRspBO taskListRspBO = batchTaskService.queryBatchTaskNoDealList(batchTaskReqBO);
        if (ObjectUtils.isEmpty(taskListRspBO) || CollectionUtils.isEmpty(taskListRspBO.getData())) {
            return;
        }
        BatchReqBO batchReqBO = new BatchReqBO();
        List<Object> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        taskListRspBO.getData().forEach(item -> {
            // Message JSON maps to row ids, the same key scheme executorDeal uses to find ids.
            map.merge(item.getMessage(), String.valueOf(item.getId()), (ids, id) -> ids + "," + id);
            // Each parsed item is added in the order of the query result, and its key was merged
            // into map just before.
            list.add(JSON.parseObject(item.getMessage(), clazz));
        });
        batchReqBO.setData(list);
        // The service name comes from the first row; getBatchTaskRspBO writes the same name on
        // every row of a task.
        batchReqBO.setServiceName(taskListRspBO.getData().get(0).getServiceName());
        // The progress that executorDeal reads now holds the earlier percent, so each worker's
        // share is taken from what remains.
        executorDeal(batchReqBO, Long.valueOf(taskId), map, md5Value,retryBO);
    }

    /**
     * Writes the digest-to-task mapping, reads the current progress once, then queues
     * batchThreadNum workers on contiguous slices. stringMap is shared by all the workers and
     * changed as row ids are claimed.
     */
    private BatchBatchRspBO executorDeal(BatchReqBO reqBO, Long taskId, Map<String, String> stringMap, String md5Value,BatchGuavaRetryBO retryBO) {
        //数据量
        int size = reqBO.getData().size();
        //每个线程处理的条数
        int part = size / batchThreadNum;
        //剩余不能被整除的数量
        int remain = size % batchThreadNum;
        int curentCount = 0;
        BatchBatchRspBO rspBO = new BatchBatchRspBO();

        String redisValue;
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            //记录这一批对应的任务id
            long time = batchTaskExpiredTime * 24 * 3600;
            // The md5 key points at the task id and is written before workers start. A repeat of
            // the same request is resumed only once this run's workers have all ended.
            // Expiry: 30 days is 30 * 24 * 3600 = 2,592,000 seconds.
            jedis.set(md5Value, String.valueOf(taskId));
            jedis.expire(md5Value, time);

            //读取redis中的当前进度
            redisValue = jedis.get(String.valueOf(taskId));
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                long time = batchTaskExpiredTime * 24 * 3600;
                jedis.set(md5Value, String.valueOf(taskId));
                jedis.expire(md5Value, time);
                //读取redis中的当前进度
                redisValue = jedis.get(String.valueOf(taskId));
            }
        }

        // Added before the first worker is queued and removed by whichever worker ends last.
        runningTasks.add(taskId);
        // Counts workers rather than items; empty slices and failing workers also decrement it in
        // finally, so it reaches 0 only once every worker has ended.
        AtomicInteger workersLeft = new AtomicInteger(batchThreadNum);
        for (int i = 0; i < batchThreadNum; i++) {
            // Worked split: 25 items and 10 threads give part 2 and remain 5. Workers 0 to 8 take
            // two items each (indexes 0 to 17), and the last worker starts at 18 and takes 7. When
            // size is below batchThreadNum, part is 0, so every worker except the last gets an
            // empty slice, which only adds its share of progress.
            int currentGroupSize = (i != batchThreadNum - 1) ? part : part + remain;
            boolean lastWorker = i == batchThreadNum - 1;
            // The start is captured before curentCount advances, so the last worker's extra remain
            // items are the ones at the end of the list.
            int start = curentCount;
            curentCount += part;

            executor.execute(() -> {
                //批量更新参数
                List<BatchTaskUpdateBO> updateBOList = new ArrayList<>();
                // Slices do not overlap, so each worker reads its own range of the request's list.
                List list = reqBO.getData().subList(start, start + currentGroupSize);
                Boolean taskStats = false;
                try {
                    // An empty slice has nothing to process; only its share of progress counts.
                    if (list.isEmpty()) {
                        updateProgress(taskId, redisValue, lastWorker);
                        return;
                    }
                    //入参为list的情况，业务服务一定有batchProcess方法
                    Object result = invokeService(list, reqBO.getServiceName());

                    if (getCodeValue(result)) {
                        taskStats = true;
                    } else {
                        BatchRetryReqBO retryReqBO = new BatchRetryReqBO();
                        retryReqBO.setData(list);
                        retryReqBO.setServiceName(reqBO.getServiceName());
                        Object o = batchGuavaRetry.batchTaskGuavaRetry(retryReqBO,retryBO);
                        if (!ObjectUtils.isEmpty(o)) {
                         taskStats = true;
                         result = o;
                        } else {
                            taskStats = false;
                        }
                    }

                    // Copies are needed because the lambda below can capture only effectively
                    // final variables.
                    Boolean finalTaskStats = taskStats;
                    Object finalResult = result;
                    list.forEach(item -> {
                        BatchTaskUpdateBO updateBO = new BatchTaskUpdateBO();
                        updateBO.setObject(item);
                        updateBO.setFlag(finalTaskStats);
                        // Every item in the slice records the same result object, the one returned
                        // for the whole slice.
                        updateBO.setResult(finalResult);
                        // The row id is found by the item's JSON. That JSON must match the message
                        // string stored at insert, or on resume the key is missing and the lookup
                        // throws. Items with identical JSON share one key, whose value lists
                        // their row ids; each item takes the first and leaves the rest.
                        synchronized (stringMap) {
                            String[] ids = stringMap.get(JSON.toJSONString(item)).split(",", 2);
                            updateBO.setId(Long.valueOf(ids[0]));
                            // The limit of 2 keeps the remaining ids intact: "5,9,12" gives ["5",
                            // "9,12"], and the key then holds "9,12". With a single id "5",
                            // ids.length - 1 is 0, so the key keeps "5".
                            stringMap.put(JSON.toJSONString(item), ids[ids.length - 1]);
                        }
                        updateBOList.add(updateBO);
                    });
                    //插入存在于redis，防止宕机数据不更新的情况
                    redisKeyInsertTask(updateBOList, "insertRedisKey", taskId + Thread.currentThread().getName());
                    updateTaskList(updateBOList);
                    //更新进度到redis
                    updateProgress(taskId, redisValue, lastWorker);
                    //删除redis中更新的数据
                    redisKeyInsertTask(null, "deleteRedisKey", taskId + Thread.currentThread().getName());

                } catch (Exception e) {
                    log.info("任务异常：任务id：{}，线程名：{}，入参数据：{}，入参服务参数：{}", taskId, Thread.currentThread().getName(),JSON.toJSONString(list),JSON.toJSONString(reqBO.getServiceName()));
                    // The request has already returned by now, so this exception goes to the pool
                    // thread's uncaught-exception handling, not to the caller.
                    throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, JSON.toJSONString(e));
                } finally {
                    if (workersLeft.decrementAndGet() == 0) {
                        runningTasks.remove(taskId);
                    }
                }
            });
        }
        rspBO.setTaskId(taskId);
        return rspBO;
    }

    //存入redis key失败的更新任务编号
    private void redisKeyInsertTask(List<BatchTaskUpdateBO> batchTaskUpdateBO, String code, String taskId) {
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            if ("insertRedisKey".equals(code)) {
                jedis.hset("updateTaskInfo", taskId, JSON.toJSONString(batchTaskUpdateBO));
            } else {
                jedis.hdel("updateTaskInfo", taskId);
            }
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                if ("insertRedisKey".equals(code)) {
                    jedis.hset("updateTaskInfo", taskId, JSON.toJSONString(batchTaskUpdateBO));
                } else {
                    jedis.hdel("updateTaskInfo", taskId);
                }
            }
        }
    }

    //每次进来先更新redis失败的数据更新入库
    private void redisKeyUpdateTask() {
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            Map<String, String> map = jedis.hgetAll("updateTaskInfo");
            List<BatchTaskUpdateBO> updateBOList = new ArrayList<>();
            if (MapUtils.isNotEmpty(map)) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    updateBOList.addAll(JSON.parseArray(entry.getValue(), BatchTaskUpdateBO.class));
                }
                updateTaskList(updateBOList);
                // Deletes just the fields that were read, leaving any field a worker adds after
                // hgetAll.
                jedis.hdel("updateTaskInfo", map.keySet().toArray(new String[0]));
            }
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                Map<String, String> map = jedis.hgetAll("updateTaskInfo");
                List<BatchTaskUpdateBO> updateBOList = new ArrayList<>();
                if (MapUtils.isNotEmpty(map)) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        updateBOList.addAll(JSON.parseArray(entry.getValue(), BatchTaskUpdateBO.class));
                    }
                    updateTaskList(updateBOList);
                    jedis.hdel("updateTaskInfo", map.keySet().toArray(new String[0]));
                }
            }
        }
    }

    /**
     * INCRBY is atomic in Redis, so concurrent workers add their shares without losing each
     * other's updates.
     */
    private void updateProgress(Long taskId, String redisValue, boolean lastWorker) {
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            Long value = null;
            if (StringUtils.isEmpty(redisValue)) {
                value = Long.valueOf(100 / batchThreadNum);
            } else {
                // Each worker adds an equal share of what was left when the batch started. Fresh
                // with 10 threads, each adds 10, for 100 in total. Resumed from 40, each adds 60 /
                // 10 = 6. The last worker also adds what integer division leaves: with 7 threads,
                // 14 each and 2 more, for 100.
                value = Long.valueOf((100 - Integer.parseInt(redisValue)) / batchThreadNum);
            }
            if (lastWorker) value += (StringUtils.isEmpty(redisValue) ? 100 : 100 - Integer.parseInt(redisValue)) % batchThreadNum;
            long time = batchTaskExpiredTime * 24 * 3600;
            //存入redis类型进度
            jedis.incrBy(String.valueOf(taskId), value);
            // The expiry is refreshed on each increment, so it counts from the task's latest
            // progress.
            jedis.expire(String.valueOf(taskId), time);
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                Long value = null;
                if (StringUtils.isEmpty(redisValue)) {
                    value = Long.valueOf(100 / batchThreadNum);
                } else {
                    value = Long.valueOf((100 - Integer.parseInt(redisValue)) / batchThreadNum);
                }
                if (lastWorker) value += (StringUtils.isEmpty(redisValue) ? 100 : 100 - Integer.parseInt(redisValue)) % batchThreadNum;
                long time = batchTaskExpiredTime * 24 * 3600;
                //存入redis类型进度
                jedis.incrBy(String.valueOf(taskId), value);
                jedis.expire(String.valueOf(taskId), time);
            }
        }
    }

    /**
     * A true flag stores state 1 and a false flag stores state 2; each row gets the current time
     * as its finish time, and its message is serialized again from the item.
     */
    private void updateTaskList(List<BatchTaskUpdateBO> reqBO) {
        // An empty list is rejected; a worker with an empty slice never calls this.
        if (CollectionUtils.isEmpty(reqBO)) throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, JSON.toJSONString(reqBO) + "对应id不存在");
        List<BatchTaskReqBO> collect = reqBO.stream().map(item -> {
            BatchTaskReqBO taskReqBO = new BatchTaskReqBO();
            taskReqBO.setTaskState(item.getFlag()?1:2);
            taskReqBO.setFinishTime(new Date());
            // A null or empty result leaves the result info unset instead of storing it.
            if (!ObjectUtils.isEmpty(item.getResult())) {
                taskReqBO.setResultInfo(JSON.toJSONString(item.getResult()));
            }
            taskReqBO.setId(item.getId());
            taskReqBO.setMessage(JSON.toJSONString(item.getObject()));
            return taskReqBO;
        }).collect(Collectors.toList());
        batchTaskService.updateBatchTaskList(collect);
    }

    //动态调用对应的服务实现
    private Object invokeService(List data, String serviceName) {
        Object o = null;
        try {
            Object service = applicationContext.getBean(serviceName);
            Method methodResult = service.getClass().getMethod(methodName, List.class);
            o = methodResult.invoke(service, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Takes a new task id from Sequence and builds one row per item, with the item's JSON as its
     * message. The chunks are inserted in parallel, and their message-to-id maps are merged into
     * one.
     */
    private BatchTaskListRspBO getBatchTaskRspBO(List<Object> reqBo, String serviceName) {
        BatchTaskListRspBO batchTaskRspBO = new BatchTaskListRspBO();
        Long taskId = Sequence.getInstance().nextId();
        log.info("批量数据插入开始，任务id：{}", JSON.toJSONString(taskId));
        // 批量添加任务
        List<BatchTaskReqBO> batchTaskReqBO = reqBo.stream().map(item -> {
            BatchTaskReqBO taskReqBO = new BatchTaskReqBO();
            taskReqBO.setTaskId(taskId);
            taskReqBO.setMessage(JSON.toJSONString(item));
            taskReqBO.setServiceName(serviceName);
            return taskReqBO;
        }).collect(Collectors.toList());

        // 分割输入进行多线程处理
        int total = batchTaskReqBO.size();
        int batchSize = batchInsertTaskNum;//批量插入数据库数量
        // Ceiling division: 7,000 rows at 3,000 per chunk give (7000 + 2999) / 3000 = 3 chunks of
        // 3,000, 3,000 and 1,000.
        int totalBatch = (total + batchSize - 1) / batchSize;

        List<Future<Map<String, String>>> futures = new ArrayList<>();
        Map<String, String> result = new HashMap<>();

        for (int batchIndex = 0; batchIndex < totalBatch; batchIndex++) {
            int startIndex = batchIndex * batchSize;
            int endIndex = Math.min((batchIndex + 1) * batchSize, total);

            List<BatchTaskReqBO> taskReqBOS = batchTaskReqBO.subList(startIndex, endIndex);

            // 创建批量处理任务
            Future<Map<String, String>> future = executor.submit(new Callable<Map<String, String>>() {
                @Override
                public Map<String, String> call() throws Exception {
                    BatchTaskListRspBO batchTaskListRspBO = batchTaskService.addListBatchTask(taskReqBOS);
                    if (!BatchBaseRspConstant.RSP_CODE_SUCCESS.equals(batchTaskListRspBO.getRespCode())) {
                        throw new BatchBusinessException("任务id:" + JSON.toJSONString(taskId) + batchTaskListRspBO.getRespCode(), batchTaskListRspBO.getRespDesc());
                    }
                    return batchTaskListRspBO.getStringMap();
                }
            });
            // 将 Future 添加到列表中
            futures.add(future);
        }

        // 等待所有任务完成并合并结果
        for (Future<Map<String, String>> future : futures) {
            // A failed insert chunk fails the request before any item is processed.
            try {
                Map<String, String> tempResult = future.get();
                // Identical messages from different chunks are joined: "5" from one chunk and "9"
                // from another become "5,9", the form the workers split apart.
                tempResult.forEach((message, ids) -> result.merge(message, ids, (before, after) -> before + "," + after));
            } catch (InterruptedException | ExecutionException e) {
                // 处理异常情况
                e.printStackTrace();
                throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "任务id:" + JSON.toJSONString(taskId) + "插入失败：" + e.getMessage());
            }
        }
        log.info("批量数据插入结束，任务id：{}", JSON.toJSONString(taskId));
        batchTaskRspBO.setStringMap(result);
        batchTaskRspBO.setTaskId(taskId);
        return batchTaskRspBO;
    }

    //判断是否已经存在这一批
    private BreakPointBO getBreakPoint(String md5Value) {
        //redis key-value中key是md5Value，value是任务id；存在则返回1和任务id，不存在返回3
        BreakPointBO breakPointBO = new BreakPointBO();

        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            String taskId = jedis.get(md5Value);
            if (!StringUtils.isEmpty(taskId)) {
                breakPointBO.setResult(CommConstant.RESULTA);
                breakPointBO.setTaskId(taskId);
                return breakPointBO;
            }
            breakPointBO.setResult(CommConstant.RESULTC);
            return breakPointBO;
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                String taskId = jedis.get(md5Value);
                if (!StringUtils.isEmpty(taskId)) {
                    breakPointBO.setResult(CommConstant.RESULTA);
                    breakPointBO.setTaskId(taskId);
                    return breakPointBO;
                }
                breakPointBO.setResult(CommConstant.RESULTC);
                return breakPointBO;
            }
        }
    }

    /**
     * Converts the result to JSON and back so respCode can be read from any result type. A null
     * result, or one without respCode, gives false. The code is compared as text, so a numeric
     * code also matches.
     */
    private Boolean getCodeValue(Object result) {
        Boolean flag = false;
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(result));
        if (jsonObject != null && !ObjectUtils.isEmpty(jsonObject.get("respCode"))) {
            if (CommConstant.CODE_VALUE.equals(String.valueOf(jsonObject.get("respCode")))) {
                flag = true;
            }
        }
        return flag;
    }

    //删除指定天数之前的任务
    private void deleteExpiredTask() {
        BatchTaskListRspBO batchTaskListRspBO = batchTaskService.queryBatchToTaskList(new BatchTaskReqBO());
        if (ObjectUtils.isEmpty(batchTaskListRspBO) || CollectionUtils.isEmpty(batchTaskListRspBO.getData())) {
            return;
        }
        List<BatchTaskBO> collect = batchTaskListRspBO.getData().stream().filter(item -> {
            long currentTimeMillis = System.currentTimeMillis(); // 获取当前时间的毫秒数
            long queryTimeMillis = item.getFinishTime().getTime(); // 获取查询时间的毫秒数

            long timeDifference = currentTimeMillis - queryTimeMillis; // 计算经过的毫秒数
            long daysDifference = timeDifference / (24 * 60 * 60 * 1000); // 转换成天数

            return daysDifference >= batchTaskExpiredTime;
        }).collect(Collectors.toList());
        // Copies each BatchTaskBO into a BatchTaskReqBO through JSON, matching fields by property
        // name.
        List<BatchTaskReqBO> batchTaskReqBOS = JSON.parseArray(JSON.toJSONString(collect), BatchTaskReqBO.class);
        batchTaskService.deleteBatchTaskList(batchTaskReqBOS);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
