/*
 * Starts a Spring Boot application with the batch plug-in's configuration imported. It supplies
 * the plug-in's CacheClient from the redis.host property. A command-line runner turns any startup
 * arguments into a single batch request for the exampleProcessor bean and prints the service's
 * response as JSON.
 */
package com.zenronix.example;

import com.alibaba.fastjson.JSON;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.batch.BatchDataPluginApplication;
import com.zenronix.batch.api.BatchService;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchReqBO;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Example host: loads the batch plug-in and, when started with arguments, submits them as the
 * items of one request to {@link ExampleProcessor}.
 */
@SpringBootApplication
@Import(BatchDataPluginApplication.class)
public class ExampleHostApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleHostApplication.class, args);
    }

    @Bean
    public CacheClient cacheClient(@Value("${redis.host}") String host) {
        return new CacheClient(host);
    }

    @Bean
    public CommandLineRunner submitArguments(BatchService batchService) {
        return args -> {
            // With no arguments, the runner returns without calling the service, so the
            // application only starts.
            if (args.length == 0) {
                return;
            }
            BatchReqBO request = new BatchReqBO();
            // The arguments are copied into an ArrayList so that the request data can grow,
            // because the list from Arrays.asList has a fixed size.
            request.setData(new ArrayList<>(Arrays.asList(args)));
            // This string matches the bean name that ExampleProcessor gets from its @Component
            // annotation.
            request.setServiceName("exampleProcessor");
            System.out.println(JSON.toJSONString(batchService.batchDateProcess(request, new BatchGuavaRetryBO())));
        };
    }
}
