/*
 * MyBatis mapper for task rows, registered by @MapperScan on this package; each method takes
 * BatchTaskPO as condition or payload, and int results are affected-row counts.
 */
package com.zenronix.batch.dao;

import com.zenronix.batch.po.BatchTaskPO;

import java.util.List;

/**
 *  任务表 数据持久层
 * */
public interface BatchTaskMapper {

    List<BatchTaskPO> selectByCondition(BatchTaskPO batchTaskPO);

    List<BatchTaskPO> selectByConditionNoDeal(BatchTaskPO batchTaskPO);

    List<BatchTaskPO> selectByConditionTask(BatchTaskPO batchTaskPO);

    int delete(BatchTaskPO batchTaskPO);

    /**
     * The List variants act on many rows in one call.
     */
    int deleteBatchTask(List<BatchTaskPO> batchTaskPO);

    int insert(BatchTaskPO batchTaskPO);

    int allInsert(List<BatchTaskPO> batchTaskPO);

    int update(BatchTaskPO batchTaskPO);

    int updateList(List<BatchTaskPO> batchTaskPO);
}
