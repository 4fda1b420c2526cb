/*
 * Retries a single batch item against a named Spring bean. Each attempt looks up the bean and
 * reflectively calls its process(Object) method. A result counts as successful only when its
 * respCode matches the configured success code. Failed results and thrown exceptions lead to
 * another attempt after a fixed wait, up to three attempts. The last successful result is
 * returned, or null once every attempt has failed.
 */
package com.zenronix.batch.repository.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.zenronix.batch.service.BatchGuavaRetry;
import com.zenronix.batch.service.bo.BatchRetryReqBO;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class BatchGuavaRetryImpl implements BatchGuavaRetry {

    private static final Logger log = LoggerFactory.getLogger(BatchGuavaRetryImpl.class);
    @Value("${batchSuccessCode:0000}")
    private String batchSuccessCode;
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * This is the reflectively looked-up method, and it must be public and take exactly one Object
     * parameter.
     */
    private static final String methodName = "process";

    /**
     * Success means the result's respCode equals batchSuccessCode; a null result has none and so
     * always counts as a failure.
     */
    @Override
    public Object batchTaskGuavaRetry(BatchRetryReqBO reqBO) {
        // The count covers all attempts, the first one included, so the bean is called at most
        // three times per request.
        int maxRetryCount = 3;
        // The counter only numbers attempts in the log line. It is an AtomicInteger because the
        // lambda needs an effectively final holder.
        AtomicInteger currentRetryCount = new AtomicInteger();
        Retryer<Object> retryer = RetryerBuilder.newBuilder()
                // 抛出runtime异常、checked异常时都会重试，但是抛出error不会重试
                .retryIfException()
                // 重试条件
                .retryIfResult(item -> !batchSuccessCode.equals(JSONPath.eval(item, "$.respCode")))
                // 重试的间隔方式
                .withWaitStrategy(WaitStrategies.fixedWait(5, TimeUnit.SECONDS))
                // 重试的断点条件
                .withStopStrategy(StopStrategies.stopAfterAttempt(maxRetryCount))
                .build();

        try {
            // Each attempt calls process once, so one request invokes it up to maxRetryCount times,
            // with the 5-second wait between attempts.
            return retryer.call(() -> {
                Object result = invokeService(reqBO.getData(), reqBO.getServiceName());
                log.info("第{}次重试的结果：入参：{}，出参：{}", currentRetryCount.incrementAndGet(), JSON.toJSONString(reqBO.getData()), JSON.toJSONString(result));
                // A failed result fails the result check and starts the next attempt.
                return result;
            });
        } catch (ExecutionException e) {
            // The retryer throws ExecutionException when the callable itself throws an exception
            // that the retry policy does not handle.
            throw new RuntimeException(e);
        } catch (RetryException e) {
            // This is reached when the stop strategy ends the run with the last attempt still
            // failing. Callers read null as "every retry failed".
            return null;
        }
    }

    /**
     * The bean lookup, method lookup and invocation share one catch. A missing bean, a missing
     * method or an exception inside process is printed and yields null, which the retry condition
     * then treats as a failure.
     */
    public Object invokeService(Object data, String serviceName) {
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
}
