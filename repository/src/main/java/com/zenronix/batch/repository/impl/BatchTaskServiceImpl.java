/*
 * Provides the batch task service over BatchTaskMapper, turning request BOs into PO conditions and
 * PO rows back into BOs. The single, list and paged queries also read one Redis value keyed by the
 * request's taskId and set it as scheduleValue on every BO they return. The client is chosen by
 * the configured host string: a comma selects the cluster client, anything else a pooled single
 * connection. Inserts take ids from Sequence, update and delete first require exactly one row with
 * the given id, and saveBatchTask picks insert or update by whether id is null. Every failure path
 * throws BatchBusinessException with the fail code.
 */
package com.zenronix.batch.repository.impl;

import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.ohaotian.plugin.base.bo.RspPage;
import com.ohaotian.plugin.cache.CacheClient;
import com.ohaotian.plugin.db.Sequence;
import com.zenronix.batch.repository.dao.BatchTaskMapper;
import com.zenronix.batch.repository.po.BatchTaskPO;
import com.zenronix.batch.service.BatchTaskService;
import com.zenronix.batch.service.bo.BatchTaskBO;
import com.zenronix.batch.service.bo.BatchTaskListRspBO;
import com.zenronix.batch.service.bo.BatchTaskReqBO;
import com.zenronix.batch.service.bo.BatchTaskRspBO;
import com.zenronix.batch.service.constants.BaseRspConstant;
import com.zenronix.batch.service.exception.BatchBusinessException;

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

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

@Service("batchTaskService")
public class BatchTaskServiceImpl implements BatchTaskService {

    @Autowired
    private BatchTaskMapper batchTaskMapper;

    @Autowired
    private CacheClient cacheClient;

    /**
     * Only read to test for a comma, which decides between the cluster client and the pooled
     * single-node client in each Redis lookup.
     */
    @Value("${redis.host}")
    private String host;

    @Override
    public BatchTaskRspBO queryBatchTaskSingle(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        // Same-named request properties are copied onto the PO, so whatever the caller filled in
        // becomes the condition handed to selectByCondition.
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        List<BatchTaskPO> batchTaskList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        // Stays empty unless Redis returns a value; get returns null for a missing key, and
        // StringUtils.isEmpty treats null and "" alike, so scheduleValue then keeps whatever was
        // copied from the row.
        String redisValue = "";
        // a comma-separated host list means a Redis cluster
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            redisValue = jedis.get(String.valueOf(batchTaskReqBO.getTaskId()));
        } else {
            // Try-with-resources closes the pooled Jedis when the block ends, handing it back to
            // the pool even if get throws.
            try (Jedis jedis  = cacheClient.getJedisPool().getResource()){
                redisValue = jedis.get(String.valueOf(batchTaskReqBO.getTaskId()));
            }
        }
        // Exactly one matching row is required; zero or several rows are reported as different
        // failures below.
        if (batchTaskList.size() == 1) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(batchTaskList.get(0), batchTaskBO);
            if (!StringUtils.isEmpty(redisValue)) {
                // Long.valueOf throws NumberFormatException if the cached string is not a decimal
                // long, so the whole query fails rather than skipping the value.
                batchTaskBO.setScheduleValue(Long.valueOf(redisValue));
            }
            rspBO.setData(batchTaskBO);
            rspBO.setMessage("成功");
            rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
            return rspBO;
        } else if (batchTaskList.size() > 1) {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "查询信息（单个）失败：存在多条对应的信息");
        } else {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "查询信息（单个）失败：不存在对应的信息");
        }
    }

    @Override
    public BatchTaskListRspBO queryBatchTaskList(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        List<BatchTaskPO> batchTaskPOList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        List<BatchTaskBO> batchTaskBOList = new ArrayList<>();
        String redisValue = "";
        // a comma-separated host list means a Redis cluster
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            redisValue = jedis.get(String.valueOf(batchTaskReqBO.getTaskId()));
        } else {
            try (Jedis jedis  = cacheClient.getJedisPool().getResource()){
                redisValue = jedis.get(String.valueOf(batchTaskReqBO.getTaskId()));
            }
        }
        // The Redis value was read once for the request's taskId, so every row gets the same
        // scheduleValue regardless of each row's own taskId.
        for (BatchTaskPO batchTaskPO : batchTaskPOList) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(batchTaskPO, batchTaskBO);
            if (!StringUtils.isEmpty(redisValue)) {
                batchTaskBO.setScheduleValue(Long.valueOf(redisValue));
            }
            batchTaskBOList.add(batchTaskBO);
        }
        rspBO.setData(batchTaskBOList);
        rspBO.setMessage("成功");
        rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }

    @Override
    public BatchTaskListRspBO queryBatchTaskNoDealList(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        // No Redis lookup here, so scheduleValue on these BOs is only what the row carries.
        List<BatchTaskPO> batchTaskPOList = batchTaskMapper.selectByConditionNoDeal(selectBatchTaskPO);
        List<BatchTaskBO> batchTaskBOList = batchTaskPOList.stream().map(item -> {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(item, batchTaskBO);
            return batchTaskBO;
        }).collect(Collectors.toList());
        rspBO.setData(batchTaskBOList);
        rspBO.setMessage("成功");
        rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
        return rspBO;
    }

    @Override
    public RspPage<BatchTaskBO> queryBatchTaskListPage(BatchTaskReqBO batchTaskReqBO) {
        // Out-of-range paging is normalised before the query: pageNo 0 with pageSize 0 becomes
        // page 1 of size 10.
        if (batchTaskReqBO.getPageNo() < 1) {
            batchTaskReqBO.setPageNo(1);
        }
        if (batchTaskReqBO.getPageSize() < 1) {
            batchTaskReqBO.setPageSize(10);
        }
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, selectBatchTaskPO);
        // doSelectPage runs the select inside the PageHelper page scope, so the query is limited
        // to the requested page and the returned Page also holds the total row count.
        Page<BatchTaskPO> page = PageHelper.startPage(batchTaskReqBO.getPageNo(), batchTaskReqBO.getPageSize())
                .doSelectPage(() -> batchTaskMapper.selectByCondition(selectBatchTaskPO));
        List<BatchTaskBO> batchTaskBOList = new ArrayList<>();
        String redisValue = "";
        // a comma-separated host list means a Redis cluster
        if (host.contains(",")) {
            JedisCluster jedis = cacheClient.getJedisCluster();
            redisValue = jedis.get(String.valueOf(batchTaskReqBO.getTaskId()));
        } else {
            try (Jedis jedis  = cacheClient.getJedisPool().getResource()){
                redisValue = jedis.get(String.valueOf(batchTaskReqBO.getTaskId()));
            }
        }
        for (BatchTaskPO batchTaskPO : page.getResult()) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(batchTaskPO, batchTaskBO);
            if (!StringUtils.isEmpty(redisValue)) {
                batchTaskBO.setScheduleValue(Long.valueOf(redisValue));
            }
            batchTaskBOList.add(batchTaskBO);
        }
        RspPage<BatchTaskBO> rspPage = new RspPage<>();
        rspPage.setPageNo(page.getPageNum());
        rspPage.setRows(batchTaskBOList);
        // total receives the number of pages, while recordsTotal receives the row count cast to
        // int; for 25 rows at size 10, total is 3 and recordsTotal is 25.
        rspPage.setTotal(page.getPages());
        rspPage.setRecordsTotal((int) page.getTotal());
        return rspPage;
    }

    @Override
    public BatchTaskRspBO addBatchTask(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO insertBatchTaskPO = new BatchTaskPO();
        BeanUtils.copyProperties(batchTaskReqBO, insertBatchTaskPO);
        // One sequence value serves as both id and taskId, so a task added singly has taskId equal
        // to its id.
        long id = Sequence.getInstance().nextId();
        insertBatchTaskPO.setId(id);
        insertBatchTaskPO.setTaskId(id);
        insertBatchTaskPO.setCreateTime(new Date());
        // Success requires the insert to report exactly one affected row.
        int num = batchTaskMapper.insert(insertBatchTaskPO);
        if (num == 1) {
            BatchTaskBO batchTaskBO = new BatchTaskBO();
            BeanUtils.copyProperties(insertBatchTaskPO, batchTaskBO);
            rspBO.setData(batchTaskBO);
            rspBO.setMessage("成功");
            rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
            return rspBO;
        } else {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "新增信息失败：新增信息失败");
        }
    }

    @Override
    public BatchTaskListRspBO addListBatchTask(List<BatchTaskReqBO> batchTaskReqBO) {
        BatchTaskListRspBO rspBO = new BatchTaskListRspBO();
        // One taskId is drawn for the whole list and shared by all rows, while each row gets its
        // own id from the sequence; the caller's request objects are modified in place.
        long taskId = Sequence.getInstance().nextId();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < batchTaskReqBO.size(); i++) {
            long id = Sequence.getInstance().nextId();
            batchTaskReqBO.get(i).setId(id);
            batchTaskReqBO.get(i).setTaskId(taskId);
            batchTaskReqBO.get(i).setCreateTime(new Date());
            batchTaskReqBO.get(i).setTaskState(0);
            // Keyed by message, so the ids of rows with duplicate messages are joined with commas
            // in the returned map.
            map.merge(batchTaskReqBO.get(i).getMessage(), String.valueOf(id), (ids, next) -> ids + "," + next);
        }
        // The request BOs are converted to POs by a JSON round trip, so fields carry over by
        // matching JSON property names.
        List<BatchTaskPO> insertBatchTaskPO = JSONObject.parseArray(JSONObject.toJSONString(batchTaskReqBO), BatchTaskPO.class);
        int num = batchTaskMapper.allInsert(insertBatchTaskPO);
        // Success only when the affected count equals the list size; for three rows, allInsert
        // must return 3.
        if (num == batchTaskReqBO.size()) {
            List<BatchTaskBO> lBatchTaskBO = JSONObject.parseArray(JSONObject.toJSONString(insertBatchTaskPO), BatchTaskBO.class);
            // For messages "a", "b", "a" given ids 11, 12, 13, the map is {"a": "11,13", "b":
            // "12"}.
            rspBO.setStringMap(map);
            rspBO.setData(lBatchTaskBO);
            rspBO.setTaskId(taskId);
            rspBO.setMessage("成功");
            rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
            return rspBO;
        } else {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "新增信息失败：新增信息失败");
        }
    }

    @Override
    public BatchTaskRspBO updateBatchTask(BatchTaskReqBO batchTaskReqBO) {
        BatchTaskRspBO rspBO = new BatchTaskRspBO();
        BatchTaskPO selectBatchTaskPO = new BatchTaskPO();
        // Existence is checked by id alone, regardless of other request fields.
        selectBatchTaskPO.setId(batchTaskReqBO.getId());
        List<BatchTaskPO> batchTaskList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        if (batchTaskList.size() == 1) {
            BatchTaskPO updateBatchTaskPO = new BatchTaskPO();
            // The returned BO is built from the request values passed to update, not from a fresh
            // read of the row.
            BeanUtils.copyProperties(batchTaskReqBO, updateBatchTaskPO);
            int num = batchTaskMapper.update(updateBatchTaskPO);
            if (num == 1) {
                BatchTaskBO batchTaskBO = new BatchTaskBO();
                BeanUtils.copyProperties(updateBatchTaskPO, batchTaskBO);
                rspBO.setData(batchTaskBO);
                rspBO.setMessage("成功");
                rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
                return rspBO;
            } else {
                throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "修改信息失败：修改信息失败");
            }
        } else if (batchTaskList.size() > 1) {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "修改信息失败：存在多条对应的信息");
        } else {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "修改信息失败：不存在对应的信息");
        }
    }

    @Override
    @Transactional
    public BatchTaskRspBO saveBatchTask(BatchTaskReqBO batchTaskReqBO) {
        // A null id means insert; any other id goes to update, which throws if no single row has
        // that id. Either branch runs inside this method's transaction.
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
        List<BatchTaskPO> batchTaskList = batchTaskMapper.selectByCondition(selectBatchTaskPO);
        if (batchTaskList.size() == 1) {
            BatchTaskPO deleteBatchTaskPO = new BatchTaskPO();
            // The delete receives every copied request property, whereas the existence check above
            // used only id; the mapper must report exactly one deleted row.
            BeanUtils.copyProperties(batchTaskReqBO, deleteBatchTaskPO);
            int num = batchTaskMapper.delete(deleteBatchTaskPO);
            if (num == 1) {
                rspBO.setMessage("成功");
                rspBO.setCode(BaseRspConstant.RSP_CODE_SUCCESS);
                return rspBO;
            } else {
                throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "删除信息失败：删除信息失败");
            }
        } else if (batchTaskList.size() > 1) {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "删除信息失败：存在多条对应的信息");
        } else {
            throw new BatchBusinessException(BaseRspConstant.RSP_CODE_FAIL, "删除信息失败：不存在对应的信息");
        }
    }

}
