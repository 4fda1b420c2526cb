/*
 * Manages batch task records through BatchTaskMapper and adds each task's progress from Redis to
 * some read results. Query methods copy the request's matching properties onto a BatchTaskPO,
 * which serves as the filter. They run a mapper select and copy each row into a BatchTaskBO. The
 * single-record read, update and delete first require exactly one matching row, and otherwise
 * throw BatchBusinessException. Inserts take their ids from Sequence. The list insert, update and
 * delete convert requests to POs through a fastjson round-trip. saveBatchTask chooses between
 * insert and update inside one transaction.
 */
package com.zenronix.batch.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.ohaotian.plugin.base.bo.RspPage;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskListRspBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.bo.BatchTaskRspBO;
import com.zenronix.batch.constant.BatchBaseRspConstant;
import com.zenronix.batch.dao.BatchTaskMapper;
import com.zenronix.batch.exception.BatchBusinessException;
import com.zenronix.batch.po.BatchTaskPO;
import com.zenronix.batch.util.Sequence;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

@Service("batchTaskService")
public class BatchTaskServiceImpl implements BatchTaskService {

    @Autowired
    private BatchTaskMapper batchTaskMapper;

    @Autowired
    private CacheClient cacheClient;

    /**
     * Read only by getRedisValue: a value containing a comma, such as "h1:6379,h2:6379", selects
     * the cluster client, and any other value selects the pooled single-node client.
     */
    @Value("${redis.host}")
    private String host;

    @Override
    public BatchTaskRspBO queryBatchTaskSingle(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        // Properties are copied by name, so every request property that BatchTaskPO also has
        // becomes part of the filter; which of them narrow the query depends on the mapper.
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        List<BatchTaskPO> batchTaskList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        // Zero rows and several rows both fail, each with its own message, so a caller gets data
        // only for an unambiguous match.
        if (batchTaskList.size() == 1) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(batchTaskList.get(0), batchTaskBO);
            // Progress lives under the task id written in decimal: task 42 is read from key "42".
            // A value "75" becomes scheduleValue 75, and a missing or empty value keeps the column
            // value. A non-numeric value makes Long.valueOf throw NumberFormatException.
            String redisValue = getRedisValue(batchTaskBO.getTaskId());
            if (!StringUtils.isEmpty(redisValue)) {
                batchTaskBO.setScheduleValue(Long.valueOf(redisValue));
            }
            rspBO.setData(batchTaskBO);
            rspBO.setRespDesc("成功");
            rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        } else if (batchTaskList.size() > 1) {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "查询信息（单个）失败：存在多条对应的信息");
        } else {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "查询信息（单个）失败：不存在对应的信息");
        }
        return rspBO;
    }

    /**
     * 读取任务进度：host 含逗号时按集群方式访问 Redis，否则从连接池取连接
     */
    private String getRedisValue(Long taskId) {
        String o;
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            // The cluster client is used directly and not closed here.
            o = jedis.get(String.valueOf(taskId));
        } else {
            // try-with-resources closes the Jedis handle, which hands the connection back to the
            // pool even when get throws. A null taskId is sent as the key "null", because
            // String.valueOf(Object) turns null into that text.
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                o = jedis.get(String.valueOf(taskId));
            }
        }
        return o;
    }

    @Override
    public BatchTaskListRspBO queryBatchTaskList(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        // Unlike the single read, this list does not overlay Redis progress, so scheduleValue is
        // whatever the row holds.
        List<BatchTaskPO> batchTaskPOList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        List<BatchTaskBO> batchTaskBOList = new ArrayList<>();
        // An empty or null result still returns success with an empty list rather than an error.
        if (!CollectionUtils.isEmpty(batchTaskPOList)) {
            for (BatchTaskPO batchTaskPO : batchTaskPOList) {
                BatchTaskBO batchTaskBO = new BatchTaskBO();
                BeanUtils.copyProperties(batchTaskPO, batchTaskBO);
                batchTaskBOList.add(batchTaskBO);
            }
        }
        rspBO.setData(batchTaskBOList);
        rspBO.setRespDesc("成功");
        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }

    @Override
    public BatchTaskListRspBO queryBatchTaskNoDealList(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        // Same mapping and success response as queryBatchTaskList, but the rows come from the
        // selectByConditionNoDeal query; no Redis progress is added.
        List<BatchTaskPO> batchTaskPOList = batchTaskMapper.selectByConditionNoDeal(selectBatchTaskPO);
        List<BatchTaskBO> batchTaskBOList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(batchTaskPOList)) {
            batchTaskBOList = batchTaskPOList.stream().map(item -> {
                BatchTaskBO batchTaskBO = new BatchTaskBO();
                BeanUtils.copyProperties(item, batchTaskBO);
                return batchTaskBO;
            }).collect(Collectors.toList());
        }
        rspBO.setData(batchTaskBOList);
        rspBO.setRespDesc("成功");
        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }

    @Override
    public BatchTaskListRspBO queryBatchToTaskList(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        List<BatchTaskPO> batchTaskPOList = batchTaskMapper.selectByConditionTask(selectBatchTaskPO);
        List<BatchTaskBO> batchTaskBOList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(batchTaskPOList)) {
            batchTaskBOList = batchTaskPOList.stream().map(item -> {
                BatchTaskBO batchTaskBO = new BatchTaskBO();
                BeanUtils.copyProperties(item, batchTaskBO);
                // Each row costs one Redis round-trip, so the latency grows with the result size.
                String redisValue = getRedisValue(item.getTaskId());
                if (!StringUtils.isEmpty(redisValue)) {
                    batchTaskBO.setScheduleValue(Long.valueOf(redisValue));
                }
                return batchTaskBO;
            }).collect(Collectors.toList());
        }
        rspBO.setData(batchTaskBOList);
        rspBO.setRespDesc("成功");
        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }

    @Override
    public RspPage<BatchTaskBO> queryBatchTaskListPage(BatchTaskReqBO batchTaskReqBO) {
        // Out-of-range paging is corrected on the caller's own request object: pageNo 0 becomes 1
        // and pageSize -5 becomes 10.
        if (batchTaskReqBO.getPageNo() < 1) {
            batchTaskReqBO.setPageNo(1);
        }
        if (batchTaskReqBO.getPageSize() < 1) {
            batchTaskReqBO.setPageSize(10);
        }
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        // startPage applies the limit to the select run inside doSelectPage, and the returned Page
        // carries both the page rows and the totals.
        Page<BatchTaskPO> page = PageHelper.startPage(batchTaskReqBO.getPageNo(), batchTaskReqBO.getPageSize()).doSelectPage(() -> batchTaskMapper.selectByCondition(selectBatchTaskPO));
        List<BatchTaskBO> batchTaskBOList = new ArrayList<>();
        for (BatchTaskPO batchTaskPO : page.getResult()) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(batchTaskPO, batchTaskBO);
            batchTaskBOList.add(batchTaskBO);
        }
        RspPage<BatchTaskBO> rspPage = new RspPage<>();
        rspPage.setPageNo(page.getPageNum());
        rspPage.setRows(batchTaskBOList);
        // total receives the page count, while recordsTotal receives the row count. For example,
        // 23 rows at pageSize 10 give total 3 and recordsTotal 23, and the long row count is
        // narrowed to int.
        rspPage.setTotal(page.getPages());
        rspPage.setRecordsTotal((int) page.getTotal());
        return rspPage;
    }

    @Override
    public BatchTaskRspBO addBatchTask(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO insertBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, insertBatchTaskPO);

        // One generated value serves as both primary key and taskId, so the Redis progress key for
        // the new task equals its id.
        long id = Sequence.getInstance().nextId();
        insertBatchTaskPO.setId(id);
        insertBatchTaskPO.setTaskId(id);
        // Set after the property copy, so any createTime in the request is overwritten by the
        // server time.
        insertBatchTaskPO.setCreateTime(new Date());
        int num = batchTaskMapper.insert(insertBatchTaskPO);
        // Any count other than one is treated as failure; the BO returned on success is built from
        // the inserted PO, including the generated id.
        if (num == 1) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(insertBatchTaskPO, batchTaskBO);
            rspBO.setData(batchTaskBO);
            rspBO.setRespDesc("成功");
            rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        } else {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "新增信息失败：新增信息失败");
        }
        return rspBO;
    }

    @Override
    public BatchTaskListRspBO addListBatchTask(List<BatchTaskReqBO> batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        Map<String, String> map = new HashMap<>();
        // Each request object in the caller's list is modified in place. Only id, createTime and
        // taskState are assigned here, and other fields, taskId included, keep the caller's
        // values.
        for (int i = 0; i < batchTaskReqBO.size(); i++) {
            long id = Sequence.getInstance().nextId();
            batchTaskReqBO.get(i).setId(id);
            batchTaskReqBO.get(i).setCreateTime(new Date());
            batchTaskReqBO.get(i).setTaskState(0);
            // The map is keyed by message, so the ids of requests with the same message are
            // joined with commas, and a null message is accepted as a key.
            map.merge(batchTaskReqBO.get(i).getMessage(), String.valueOf(id), (ids, next) -> ids + "," + next);
        }
        // Serializing to JSON and parsing as BatchTaskPO matches fields by name; request fields
        // that BatchTaskPO does not declare are not carried over.
        List<BatchTaskPO> insertBatchTaskPO = JSONObject.parseArray(JSONObject.toJSONString(batchTaskReqBO), BatchTaskPO.class);
        int num = batchTaskMapper.allInsert(insertBatchTaskPO);
        // The insert counts as successful only when the reported row count equals the number of
        // requests.
        if (num == batchTaskReqBO.size()) {
            // For messages "A", "A", "B" with ids 1, 2, 3, the map returned is {"A": "1,2", "B":
            // "3"}.
            rspBO.setStringMap(map);
            rspBO.setRespDesc("成功");
            rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        } else {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "新增信息失败：新增信息失败");
        }
        return rspBO;
    }

    @Override
    public BatchTaskRspBO updateBatchTask(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        // The existence check filters on id alone, whatever other fields the request carries.
        selectBatchTaskPO.setId(batchTaskReqBO.getId());
        List<BatchTaskPO> batchTaskList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        if (batchTaskList.size() == 1) {
            BatchTaskPO updateBatchTaskPO = new BatchTaskPO();
            // The whole request is copied into the update PO; which columns are written depends on
            // the mapper's update statement.
            BeanUtils.copyProperties(batchTaskReqBO, updateBatchTaskPO);
            int num = batchTaskMapper.update(updateBatchTaskPO);
            if (num == 1) {
                BatchTaskBO batchTaskBO = new BatchTaskBO();
                // The returned BO reflects the request values as sent, not the row as re-read
                // after the update.
                BeanUtils.copyProperties(updateBatchTaskPO, batchTaskBO);
                rspBO.setData(batchTaskBO);
                rspBO.setRespDesc("成功");
                rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
            } else {
                throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "修改信息失败：修改信息失败");
            }
        } else if (batchTaskList.size() > 1) {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "修改信息失败：存在多条对应的信息");
        } else {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "修改信息失败：不存在对应的信息");
        }
        return rspBO;
    }

    @Override
    public BatchTaskRspBO updateBatchTaskList(List<BatchTaskReqBO> batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        // No existence check is made and the mapper's result is not examined, so success is
        // reported unless the mapper throws.
        List<BatchTaskPO> batchTaskPOS = JSON.parseArray(JSON.toJSONString(batchTaskReqBO), BatchTaskPO.class);
        batchTaskMapper.updateList(batchTaskPOS);
        rspBO.setRespDesc("成功");
        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }

    /**
     * 保存任务：无 id 时新增，否则修改
     */
    @Transactional
    @Override
    public BatchTaskRspBO saveBatchTask(BatchTaskReqBO batchTaskReqBO) {
        // add and update are called directly on this object, so both run in this method's
        // transaction. BatchBusinessException is thrown without a throws clause, so it is
        // unchecked, and Spring's default rollback on runtime exceptions undoes the write when it
        // is thrown.
        if (batchTaskReqBO.getId() == null) {
            return addBatchTask(batchTaskReqBO);
        } else {
            return updateBatchTask(batchTaskReqBO);
        }
    }

    @Override
    public BatchTaskRspBO deleteBatchTask(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        selectBatchTaskPO.setId(batchTaskReqBO.getId());
        // The lookup filters on id alone, but the delete below receives every copied request
        // property.
        List<BatchTaskPO> batchTaskList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        if (batchTaskList.size() == 1) {
            BatchTaskPO deleteBatchTaskPO = new BatchTaskPO();
            BeanUtils.copyProperties(batchTaskReqBO, deleteBatchTaskPO);
            int num = batchTaskMapper.delete(deleteBatchTaskPO);
            // Exactly one deleted row is required; any other count raises a failure.
            if (num == 1) {
                rspBO.setRespDesc("成功");
                rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);
            } else {
                throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "删除信息失败：删除信息失败");
            }
        } else if (batchTaskList.size() > 1) {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "删除信息失败：存在多条对应的信息");
        } else {
            throw new BatchBusinessException(BatchBaseRspConstant.RSP_CODE_FAIL, "删除信息失败：不存在对应的信息");
        }
        return rspBO;
    }

    @Override
    public BatchTaskRspBO deleteBatchTaskList(List<BatchTaskReqBO> batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        // A null or empty list returns a response whose code and description are left unset,
        // without calling the mapper.
        if (CollectionUtils.isEmpty(batchTaskReqBO)) {
            return rspBO;
        }
        List<BatchTaskPO> batchTaskPOS = JSON.parseArray(JSON.toJSONString(batchTaskReqBO), BatchTaskPO.class);
        // The number of deleted rows is not checked, so requests matching no rows still report
        // success.
        batchTaskMapper.deleteBatchTask(batchTaskPOS);
        rspBO.setRespDesc("成功");
        rspBO.setRespCode(BatchBaseRspConstant.RSP_CODE_SUCCESS);

        return rspBO;
    }
}
