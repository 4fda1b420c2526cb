CREATE TABLE IF NOT EXISTS batch_task (
    id           BIGINT       NOT NULL PRIMARY KEY,
    task_id      BIGINT,
    message      TEXT,
    service_name VARCHAR(255),
    task_state   INT,
    result_info  TEXT,
    create_time  DATETIME,
    finish_time  DATETIME
);
