/*
 * Exercises the task-row service against the running application context. Each test adds rows
 * under a fresh task id through TestProcessor.addRows, so tests never see each other's rows. It
 * then queries, updates, saves or deletes those rows with id or task-id conditions built by row
 * and task. Progress is written straight into Redis under the task id, and the tests check that
 * single and per-task queries report it as scheduleValue.
 */
package com.zenronix.example;

import com.ohaotian.plugin.base.bo.RspPage;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.api.BatchTaskService;
import com.zenronix.batch.bo.BatchTaskBO;
import com.zenronix.batch.bo.BatchTaskListRspBO;
import com.zenronix.batch.bo.BatchTaskReqBO;
import com.zenronix.batch.exception.BatchBusinessException;
import com.zenronix.batch.util.Sequence;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static com.zenronix.example.TestProcessor.addRows;
import static com.zenronix.example.TestProcessor.redis;
import static com.zenronix.example.TestProcessor.row;
import static com.zenronix.example.TestProcessor.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class BatchTaskServiceTest {

    @Autowired
    private BatchTaskService batchTaskService;

    @Autowired
    private CacheClient cacheClient;

    @Test
    void aSingleRowComesWithItsTaskProgressAndNoneOrSeveralAreRefused() {
        List<BatchTaskReqBO> rows = addRows(batchTaskService, 2, null);
        Long taskId = rows.get(0).getTaskId();
        // Progress lives in Redis under the bare task id, not in the row, and the query below is
        // expected to read it back as 40.
        redis(cacheClient, jedis -> jedis.set(String.valueOf(taskId), "40"));

        BatchTaskBO single = batchTaskService.queryBatchTaskSingle(row(rows.get(1).getId())).getData();
        assertEquals(rows.get(1).getMessage(), single.getMessage());
        assertEquals(40L, single.getScheduleValue());

        // Id -1 matches no row, and the refusal message reports that no matching record exists.
        BatchBusinessException none = assertThrows(BatchBusinessException.class, () -> batchTaskService.queryBatchTaskSingle(row(-1L)));
        assertTrue(none.getMessage().contains("不存在对应的信息"));
        // A task-id condition matches both rows of this task, and a single query refuses more than
        // one match.
        BatchBusinessException several = assertThrows(BatchBusinessException.class, () -> batchTaskService.queryBatchTaskSingle(task(taskId)));
        assertTrue(several.getMessage().contains("存在多条对应的信息"));
    }

    @Test
    void listsGiveTheMatchingRowsTheUndealtRowsAndOneEntryPerTask() {
        // Milliseconds are cut off, so 5678 ms becomes 5000, and the finish time read back can
        // equal this value if storage keeps whole seconds.
        Date finished = new Date(System.currentTimeMillis() / 1000 * 1000);
        List<BatchTaskReqBO> rows = addRows(batchTaskService, 3, finished);
        Long taskId = rows.get(0).getTaskId();
        BatchTaskReqBO dealt = row(rows.get(0).getId());
        // State 1 marks the row as dealt with, which removes it from the undealt list but not from
        // the full list.
        dealt.setTaskState(1);
        batchTaskService.updateBatchTask(dealt);
        redis(cacheClient, jedis -> jedis.set(String.valueOf(taskId), "30"));

        assertEquals(3, batchTaskService.queryBatchTaskList(task(taskId)).getData().size());
        assertEquals(2, batchTaskService.queryBatchTaskNoDealList(task(taskId)).getData().size());
        List<BatchTaskBO> tasks = batchTaskService.queryBatchToTaskList(task(taskId)).getData();
        // Three rows of one task collapse into a single task entry carrying their shared finish
        // time and the Redis progress of 30.
        assertEquals(1, tasks.size());
        assertEquals(finished, tasks.get(0).getFinishTime());
        assertEquals(30L, tasks.get(0).getScheduleValue());
    }

    @Test
    void pageNumberAndSizeBelowOneBecomeOneAndTen() {
        Long taskId = addRows(batchTaskService, 12, null).get(0).getTaskId();
        BatchTaskReqBO reqBO = task(taskId);
        // Both values are below one, so the service falls back to page 1 of size 10. Of 12 rows
        // the page holds 10, total counts pages (12/10 rounded up is 2), and recordsTotal counts
        // rows.
        reqBO.setPageNo(0);
        reqBO.setPageSize(0);

        RspPage<BatchTaskBO> page = batchTaskService.queryBatchTaskListPage(reqBO);

        assertEquals(1, page.getPageNo());
        assertEquals(10, page.getRows().size());
        assertEquals(2, page.getTotal());
        assertEquals(12, page.getRecordsTotal());
    }

    @Test
    void addingAndSavingGiveNewIdsAndSavingWithAnIdUpdates() {
        BatchTaskReqBO reqBO = new BatchTaskReqBO();
        reqBO.setMessage("\"added\"");
        BatchTaskBO added = batchTaskService.addBatchTask(reqBO).getData();
        // With no task id given, the added row takes its own id as its task id.
        assertEquals(added.getId(), added.getTaskId());
        assertNotNull(added.getCreateTime());
        assertEquals("\"added\"", batchTaskService.queryBatchTaskSingle(row(added.getId())).getData().getMessage());

        Long taskId = Sequence.getInstance().nextId();
        BatchTaskReqBO first = task(taskId);
        first.setMessage("\"first\"");
        // addListBatchTask fills in the ids of the passed objects, which is why first.getId() is
        // usable afterwards, and its string map is keyed by the stored message JSON.
        BatchTaskListRspBO listRspBO = batchTaskService.addListBatchTask(Arrays.asList(first, task(taskId)));
        assertEquals(String.valueOf(first.getId()), listRspBO.getStringMap().get("\"first\""));
        // A row added without a state starts at 0.
        assertEquals(0, batchTaskService.queryBatchTaskSingle(row(first.getId())).getData().getTaskState());

        BatchTaskReqBO saved = new BatchTaskReqBO();
        saved.setMessage("\"saved\"");
        Long savedId = batchTaskService.saveBatchTask(saved).getData().getId();
        BatchTaskReqBO change = row(savedId);
        change.setResultInfo("changed");
        // Saving with an id updates instead of inserting; only resultInfo is set, and the stored
        // message keeps its earlier value.
        batchTaskService.saveBatchTask(change);
        BatchTaskBO stored = batchTaskService.queryBatchTaskSingle(row(savedId)).getData();
        assertEquals("\"saved\"", stored.getMessage());
        assertEquals("changed", stored.getResultInfo());
    }

    @Test
    void updatesChangeRowsByIdAndAnUnknownIdIsRefused() {
        List<BatchTaskReqBO> rows = addRows(batchTaskService, 2, null);
        BatchTaskReqBO change = row(rows.get(0).getId());
        change.setTaskState(2);
        assertEquals("0000", batchTaskService.updateBatchTask(change).getRespCode());
        assertEquals(2, batchTaskService.queryBatchTaskSingle(row(rows.get(0).getId())).getData().getTaskState());

        BatchTaskReqBO unknown = row(-1L);
        unknown.setTaskState(2);
        // An id that matches no row is refused with an exception rather than ignored.
        assertThrows(BatchBusinessException.class, () -> batchTaskService.updateBatchTask(unknown));

        rows.forEach(row -> row.setResultInfo("listed " + row.getId()));
        // The list update applies each row's own change by its id, and every row is read back to
        // check.
        batchTaskService.updateBatchTaskList(rows);
        for (BatchTaskReqBO row : rows) {
            BatchTaskBO stored = batchTaskService.queryBatchTaskSingle(row(row.getId())).getData();
            assertEquals("listed " + row.getId(), stored.getResultInfo());
        }
    }

    @Test
    void deletesRemoveARowByIdOrEveryRowOfTheListedTasks() {
        List<BatchTaskReqBO> rows = addRows(batchTaskService, 2, null);
        // A second task with one row is the control showing that the list delete below touches
        // only the listed task.
        Long other = addRows(batchTaskService, 1, null).get(0).getTaskId();
        assertEquals("0000", batchTaskService.deleteBatchTask(row(rows.get(0).getId())).getRespCode());
        assertTrue(batchTaskService.queryBatchTaskList(row(rows.get(0).getId())).getData().isEmpty());
        // The row is gone, so deleting it again is refused.
        assertThrows(BatchBusinessException.class, () -> batchTaskService.deleteBatchTask(row(rows.get(0).getId())));

        // An empty list deletes nothing, and the other row of the first task survives.
        batchTaskService.deleteBatchTaskList(Collections.emptyList());
        assertEquals(1, batchTaskService.queryBatchTaskList(task(rows.get(1).getTaskId())).getData().size());

        batchTaskService.deleteBatchTaskList(Collections.singletonList(task(rows.get(1).getTaskId())));
        assertTrue(batchTaskService.queryBatchTaskList(task(rows.get(1).getTaskId())).getData().isEmpty());
        assertEquals(1, batchTaskService.queryBatchTaskList(task(other)).getData().size());
    }
}
