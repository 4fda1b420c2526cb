/*
 * Accepts a batch of items plus a service bean name and processes them asynchronously. Each item
 * is first stored as a task row, and then process is called reflectively for that item on a fixed
 * thread pool. Each row is marked success (1) or failure (2) with its result. An MD5 digest of the
 * whole request is stored in Redis and mapped to the task id. An identical repeat request
 * therefore resumes that task by reprocessing only its unprocessed rows, unless threads for it are
 * still running in this process. The Redis key named by the task id accumulates percent progress.
 * A cluster client is used when redis.host contains a comma, and a pooled single-node client
 * otherwise. The response carries the task id and returns without waiting for the threads.
 */
package com.zenronix.batch.repository.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.service.BatchGuavaRetry;
import com.zenronix.batch.service.BatchService;
import com.zenronix.batch.service.BatchTaskService;
import com.zenronix.batch.service.bo.BatchReqBO;
import com.zenronix.batch.service.bo.BatchRetryReqBO;
import com.zenronix.batch.service.bo.BatchRspBO;
import com.zenronix.batch.service.bo.BatchTaskListRspBO;
import com.zenronix.batch.service.bo.BatchTaskReqBO;
import com.zenronix.batch.service.bo.BreakPointBO;
import com.zenronix.batch.service.constants.BaseRspConstant;
import com.zenronix.batch.service.constants.CommConstant;
import com.zenronix.batch.service.exception.BatchBusinessException;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

@Service
public class BatchServiceImpl implements BatchService {

    private static final Logger log = LoggerFactory.getLogger(BatchServiceImpl.class);
    @Autowired
    private CacheClient cacheClient;
    /**
     * A comma-separated host list selects JedisCluster everywhere in this class; any other value
     * selects the Jedis pool.
     */
    @Value("${redis.host}")
    private String host;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private BatchTaskService batchTaskService;
    /**
     * This sets the pool size and also the number of partitions, since each executorDeal call
     * always submits exactly this many runnables.
     */
    @Value("${batchThreadNum:10}")
    private Integer batchThreadNum;
    /**
     * Success is a result whose respCode equals this code.
     */
    @Value("${batchSuccessCode:0000}")
    private String batchSuccessCode;
    /**
     * The pool is created after injection, shared by all requests, and shut down when the bean is
     * destroyed.
     */
    private ExecutorService executor;
    private static final String methodName = "process";
    @Autowired
    private BatchGuavaRetry batchGuavaRetry;

    @PostConstruct
    private void initializeExecutor() {
        // The pool is built here rather than in a field initializer because batchThreadNum is only
        // injected after construction.
        executor = Executors.newFixedThreadPool(batchThreadNum);
    }

    @PreDestroy
    private void shutdownExecutor() {
        // shutdown lets already queued partitions finish but rejects new submissions.
        executor.shutdown();
    }

    /**
     * Tasks whose threads have not all ended in this process; a repeat of their request is not
     * resumed.
     */
    private final Set<Long> runningTasks = ConcurrentHashMap.newKeySet();


    @Override
    public BatchRspBO batchDateProcess(BatchReqBO reqBO) {
        log.info("批量数据处理入参：{}", JSON.toJSONString(reqBO));
        // Empty data is rejected here. This also matters for the resume path, which reads
        // data.get(0) to learn the item class.
        if (CollectionUtils.isEmpty(reqBO.getData())) {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "没有需要处理的数据！");
        }

        if (StringUtils.isEmpty(reqBO.getServiceName())) {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "没有服务名！");
        }

        BatchRspBO rspBO = new BatchRspBO();
        // The digest covers the whole request JSON, so only the same items in the same order with
        // the same service name map to the same task.
        String md5Value = getMd5Value(reqBO);
        BreakPointBO breakPoint = getBreakPoint(md5Value);
        // RESULTA means Redis already holds a task id for this digest.
        if (CommConstant.RESULTA.equals(breakPoint.getResult())) {
            //断点续传
            getBreakPointTaskList(breakPoint.getTaskId(), md5Value, reqBO.getData().get(0).getClass());
            rspBO.setTaskId(Long.valueOf(breakPoint.getTaskId()));
        } else {
            // 将数据批量保存到数据库后多线程处理
            BatchTaskListRspBO batchTaskRspBO = getBatchTaskRspBO(reqBO.getData(), reqBO.getServiceName());
            // executorDeal only submits work to the pool, so the task id is returned while items
            // are still being processed.
            executorDeal(reqBO, batchTaskRspBO.getTaskId(), batchTaskRspBO.getStringMap(), md5Value);
            rspBO.setTaskId(batchTaskRspBO.getTaskId());
        }
        rspBO.setRespCode(BaseRspConstant.RSP_CODE_SUCCESS);
        rspBO.setRespDesc("成功");

        return rspBO;
    }

    /**
     * 找到断点的数据进行处理
     */
    private void getBreakPointTaskList(String taskId, String md5Value, Class dataClass) {
        // Its unprocessed rows are still being processed by the first run.
        if (runningTasks.contains(Long.valueOf(taskId))) {
            // Nothing is resubmitted and progress is left untouched.
            return;
        }
        BatchTaskReqBO batchTaskReqBO = new BatchTaskReqBO();
        batchTaskReqBO.setTaskId(Long.valueOf(taskId));
        // Only rows not yet marked success or failure come back from this query.
        BatchTaskListRspBO taskListRspBO = batchTaskService.queryBatchTaskNoDealList(batchTaskReqBO);
        if (ObjectUtils.isEmpty(taskListRspBO) || CollectionUtils.isEmpty(taskListRspBO.getData())) {
            // With no pending rows, the task is treated as finished and nothing runs.
            return;
        }
        BatchReqBO batchReqBO = new BatchReqBO();
        List<Object> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        // The key is the stored JSON, which updateTask rebuilds by serializing the item
        // again. Duplicate items share one key, whose value lists their row ids.
        taskListRspBO.getData().forEach(item -> {
            map.merge(item.getMessage(), String.valueOf(item.getId()), (ids, id) -> ids + "," + id);
            list.add(JSON.parseObject(item.getMessage(), dataClass));
        });
        batchReqBO.setData(list);
        // Rows of one task are all stored with the same service name by getBatchTaskRspBO, so the
        // first row's name serves for all of them.
        batchReqBO.setServiceName(taskListRspBO.getData().get(0).getServiceName());
        executorDeal(batchReqBO, Long.valueOf(taskId), map, md5Value);
    }

    /**
     * 多线程处理数据
     *
     * @param stringMap 作为标识存储的value值
     */
    private BatchRspBO executorDeal(BatchReqBO reqBO, Long taskId, Map<String, String> stringMap, String md5Value) {
        int size = reqBO.getData().size();
        // 每个线程处理的数据量
        int part = size / batchThreadNum;
        // The remainder goes to the last thread. For example, 25 items over 10 threads gives part
        // 2 and remain 5: threads 0–8 take 2 items each (indices 0–17), and thread 9 takes 7
        // (indices 18–24). With fewer items than threads, part is 0 and the last thread takes
        // everything.
        int remain = size % batchThreadNum;
        int curentCount = 0;
        BatchRspBO rspBO = new BatchRspBO();

        String redisValue;
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            // The digest maps to this task so a repeat request resumes it once these threads have
            // all ended. The task-id key holds progress and is read once, before any thread runs.
            jedis.set(md5Value, String.valueOf(taskId));
            redisValue = jedis.get(String.valueOf(taskId));
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                jedis.set(md5Value, String.valueOf(taskId));
                redisValue = jedis.get(String.valueOf(taskId));
            }
        }
        // The task id is registered before any runnable is submitted, so a repeat request arriving
        // meanwhile is not resumed in parallel.
        runningTasks.add(taskId);
        // The last thread to count down removes the task from runningTasks.
        AtomicInteger threadsLeft = new AtomicInteger(batchThreadNum);
        for (int i = 0; i < batchThreadNum; i++) {
            // Partition sizes depend on the item count, and several may be 0. Those threads still
            // run, count down and add their progress share.
            int currentGroupSize = (i != batchThreadNum - 1) ? part : (part + remain);
            boolean lastThread = i == batchThreadNum - 1;
            // start is copied per iteration because curentCount keeps changing after the lambda is
            // created.
            int start = curentCount;
            // Adding part is enough because the larger last partition is never followed by another
            // one.
            curentCount += part;
            executor.execute(() -> {
                // Both lists feed only the log line. A failed item enters the error list before
                // its retry, so an item later recovered by retry appears in both lists.
                List<Object> innerSuccessList = new ArrayList<>();
                List<Object> innerErrorList = new ArrayList<>();
                Map<String, String> errorInfo = new HashMap<>();
                for (int j = start; j < start + currentGroupSize; j++) {

                    try {
                        Object result = invokeService(reqBO.getData().get(j), reqBO.getServiceName());
                        // A null result evaluates to no respCode and goes to the failure branch.
                        if (batchSuccessCode.equals(JSONPath.eval(result, "$.respCode"))) {
                            innerSuccessList.add(reqBO.getData().get(j));
                            updateTask(reqBO.getData().get(j), stringMap, result, true);
                        } else {
                            innerErrorList.add(reqBO.getData().get(j));
                            BatchRetryReqBO retryReqBO = new BatchRetryReqBO();
                            retryReqBO.setData(reqBO.getData().get(j));
                            retryReqBO.setServiceName(reqBO.getServiceName());
                            // The retry calls process up to three more times with 5-second waits,
                            // blocking this pool thread, so one item can cost four invocations.
                            Object o = batchGuavaRetry.batchTaskGuavaRetry(retryReqBO);
                            // The retry returns null only when all of its attempts failed, so a
                            // non-empty value here is a successful result.
                            if (!ObjectUtils.isEmpty(o)) {
                                innerSuccessList.add(reqBO.getData().get(j));
                                updateTask(reqBO.getData().get(j), stringMap, o, true);
                            } else {
                                errorInfo.put(JSON.toJSONString(reqBO.getData().get(j)), JSON.toJSONString(result));
                                // The row is marked failed with the first call's result, not with
                                // the retry's.
                                updateTask(reqBO.getData().get(j), stringMap, result, false);
                            }

                        }
                    } catch (Exception e) {
                        // An exception for one item, including one from updateTask, is printed and
                        // the loop moves on. An item whose row was never updated stays unprocessed
                        // for a later resume.
                        e.printStackTrace();
                    }
                }
                // The countdown happens before the progress increment, so the task can leave
                // runningTasks just before its last share is added.
                if (threadsLeft.decrementAndGet() == 0) {
                    runningTasks.remove(taskId);
                }
                log.info("线程名：{}，处理成功的列表：{}，处理失败的列表：{}", Thread.currentThread().getName(), JSON.toJSONString(innerSuccessList), JSON.toJSONString(innerErrorList));
                if (host.contains(",")) {
                    JedisCluster jedis = cacheClient.getJedisCluster();
                    Long value = null;
                    // Each thread adds its share of 100. With 10 threads and no prior value, each
                    // adds 10; with a prior 40, each adds (100-40)/10 = 6. The last thread also
                    // adds what integer division leaves: 3 threads add 33 each and 1 more, for 100.
                    if (StringUtils.isEmpty(redisValue)) {
                        value = (long) (100 / batchThreadNum);
                    } else {
                        value = (long) ((100 - Integer.parseInt(redisValue)) / batchThreadNum);
                    }
                    if (lastThread) value += (StringUtils.isEmpty(redisValue) ? 100 : 100 - Integer.parseInt(redisValue)) % batchThreadNum;
                    // INCRBY treats a missing key as 0, so the first increment creates the
                    // progress key.
                    jedis.incrBy(String.valueOf(taskId), value);
                } else {
                    try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                        Long value = null;
                        if (StringUtils.isEmpty(redisValue)) {
                            value = (long) (100 / batchThreadNum);
                        } else {
                            value = (long) ((100 - Integer.parseInt(redisValue)) / batchThreadNum);
                        }
                        if (lastThread) value += (StringUtils.isEmpty(redisValue) ? 100 : 100 - Integer.parseInt(redisValue)) % batchThreadNum;
                        jedis.incrBy(String.valueOf(taskId), value);
                    }
                }

            });

        }
        // Returns right after submission and holds only the task id.
        rspBO.setTaskId(taskId);
        return rspBO;
    }

    /**
     * 处理完成之后更新数据状态
     */
    private void updateTask(Object reqBO, Map<String, String> stringMap, Object result, Boolean flag) {
        BatchTaskReqBO batchTaskReqBO = new BatchTaskReqBO();
        // Items with identical JSON share one key, whose value lists their row ids; each item takes
        // the first and leaves the rest.
        synchronized (stringMap) {
            // The limit of 2 peels off the first id: "5,9,12" yields id 5 and stores "9,12". A
            // single id "5" has length 1, so "5" is put back unchanged. If the item's JSON is not
            // a key, get returns null and the split throws, which executorDeal's catch prints.
            String[] ids = stringMap.get(JSON.toJSONString(reqBO)).split(",", 2);
            batchTaskReqBO.setId(Long.valueOf(ids[0]));
            stringMap.put(JSON.toJSONString(reqBO), ids[ids.length - 1]);
        }
        // 1 marks success and 2 marks failure. Unprocessed rows are the ones the resume query
        // returns.
        batchTaskReqBO.setTaskState(flag ? 1 : 2);
        batchTaskReqBO.setFinishTime(new Date());
        // A null result leaves resultInfo unset rather than storing the text "null".
        if (!ObjectUtils.isEmpty(result)) {
            batchTaskReqBO.setResultInfo(JSON.toJSONString(result));
        }
        batchTaskService.updateBatchTask(batchTaskReqBO);
    }

    /**
     * 通过反射调接口
     */
    public Object invokeService(Object data, String serviceName) {
        // Any failure in the lookup or the call is printed and yields null, which the caller's
        // respCode check treats as failure.
        Object o = null;
        try {
            Object service = applicationContext.getBean(serviceName);
            Method methodResult = service.getClass().getMethod(methodName, Object.class);
            o = methodResult.invoke(service, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * 将数据转为BatchTaskReqBO对象存储到数据库
     */
    private BatchTaskListRspBO getBatchTaskRspBO(List<Object> reqBo, String serviceName) {
        // One row per item, holding the item's JSON and the service name. updateTask later
        // rebuilds that same JSON to find the row.
        List<BatchTaskReqBO> batchTaskReqBO = reqBo.stream()
                .map(item -> {
                    BatchTaskReqBO taskReqBO = new BatchTaskReqBO();
                    taskReqBO.setMessage(JSON.toJSONString(item));
                    taskReqBO.setServiceName(serviceName);
                    return taskReqBO;
                })
                .collect(Collectors.toList());
        // The response supplies the new task id and the map from message JSON to row ids used by
        // updateTask.
        BatchTaskListRspBO batchTaskRspBO = batchTaskService.addListBatchTask(batchTaskReqBO);
        if (!BaseRspConstant.RSP_CODE_SUCCESS.equals(batchTaskRspBO.getCode())) {
            throw new BatchBusinessException(batchTaskRspBO.getCode(), batchTaskRspBO.getMessage());
        }
        return batchTaskRspBO;
    }

    /**
     * 将接口入参生成md5值
     */
    private String getMd5Value(BatchReqBO reqBO) {
        // This stays null if MD5 is unavailable, and the null then becomes the Redis key passed to
        // getBreakPoint.
        String md5Value = null;
        try {
            // 创建一个提供信息摘要算法的对象
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            // 处理数据
            byte[] dataBytes = JSON.toJSONString(reqBO).getBytes();
            // 生成散列数据
            byte[] digestBytes = md5Digest.digest(dataBytes);
            // 生成字符串
            StringBuilder md5StringBuilder = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // 每个字节转为两位16进制
                md5StringBuilder.append(String.format("%02x", digestByte));
            }
            md5Value = md5StringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5Value;
    }


    /**
     * 根据md5值判断是否存在断点任务
     */
    private BreakPointBO getBreakPoint(String md5Value) {
        // RESULTA carries the stored task id and RESULTC means a new task. Nothing in this class
        // deletes the digest key, so the mapping outlives the task's completion.
        BreakPointBO breakPointBO = new BreakPointBO();
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            String taskId = jedis.get(md5Value);
            if (!StringUtils.isEmpty(taskId)) {
                breakPointBO.setResult(CommConstant.RESULTA);
                breakPointBO.setTaskId(taskId);
                return breakPointBO;
            } else {
                breakPointBO.setResult(CommConstant.RESULTC);
                return breakPointBO;
            }
        } else {
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                String taskId = jedis.get(md5Value);
                if (!StringUtils.isEmpty(taskId)) {
                    breakPointBO.setResult(CommConstant.RESULTA);
                    breakPointBO.setTaskId(taskId);
                    return breakPointBO;
                } else {
                    breakPointBO.setResult(CommConstant.RESULTC);
                    return breakPointBO;
                }
            }

        }

    }
}
