/*
 * Declares the persistence operations for batch task rows, which are one row per item: selecting,
 * selecting only unprocessed rows, deleting, inserting singly or in bulk, and updating by row id.
 */
package com.zenronix.batch.repository.dao;

import com.zenronix.batch.repository.po.BatchTaskPO;

import java.util.List;

public interface BatchTaskMapper {
    /**
     * 根据条件查询
     */
    List<BatchTaskPO> selectByCondition(BatchTaskPO batchTaskPO);

    /**
     * 根据条件查询未处理的数据
     */
    List<BatchTaskPO> selectByConditionNoDeal(BatchTaskPO batchTaskPO);

    /**
     * 根据条件删除
     */
    int delete(BatchTaskPO batchTaskPO);

    /**
     * 单个新增
     */
    int insert(BatchTaskPO batchTaskPO);

    /**
     * 批量新增
     */
    int allInsert(List<BatchTaskPO> batchTaskPOS);

    /**
     * 根据id修改
     */
    int update(BatchTaskPO batchTaskPO);
}
