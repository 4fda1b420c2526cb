package com.zenronix.batch;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.ComponentScan;

/**
 * Registers beans under com.zenronix.batch and MyBatis mapper interfaces in its dao package.
 */
@ComponentScan(basePackages = "com.zenronix.batch")
@MapperScan("com.zenronix.batch.dao")
public class BatchDataPluginApplication {
}
