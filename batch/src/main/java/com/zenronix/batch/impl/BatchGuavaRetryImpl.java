/*
 * Runs a named Spring bean's batchProcess(List) under a guava-retrying Retryer built from
 * BatchGuavaRetryBO. Each attempt calls invokeService, which resolves the bean from the context
 * stored by setApplicationContext and invokes the method reflectively. getCodeValue judges each
 * result by its respCode, so failed or null results lead to another attempt until the attempt cap
 * is reached.
 */
package com.zenronix.batch.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.zenronix.batch.api.BatchGuavaRetry;
import com.zenronix.batch.bo.BatchGuavaRetryBO;
import com.zenronix.batch.bo.BatchRetryReqBO;
import com.zenronix.batch.constant.CommConstant;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class BatchGuavaRetryImpl implements BatchGuavaRetry, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(BatchGuavaRetryImpl.class);

    private ApplicationContext applicationContext;

    /**
     * Must match BatchItemProcessor's method and take one List parameter, or getMethod throws and
     * the attempt yields null.
     */
    private static final String methodName = "batchProcess";

    @Override
    public Object batchTaskGuavaRetry(BatchRetryReqBO batchRetryReqBO, BatchGuavaRetryBO guavaRetryBO) {

        // 1.重试开关如若开启 默认重试 则需要做重复任务
        // 2.根据传递参数 动态的返回执行方法，通过反射的方式执行具体的实现类业务

        // 如果不需要重试
        if (!guavaRetryBO.getRetryFlag()) {
            // 不执行重试
          return null;
        }

        // 最大重试次数
        int maxRetryCount = guavaRetryBO.getRetryCount();
        // Used only for logging, and the first attempt logs 1. With the defaults,
        // stopAfterAttempt(3) gives three calls with two 5-second waits between them.
        AtomicInteger currentRetryCount = new AtomicInteger();
        // 建造者模式初始化重试
        Retryer<Object> retryer = RetryerBuilder.<Object>newBuilder()
                // 遇到异常 进行重试
                .retryIfException()
                // 结果不成功 进行重试
                .retryIfResult(result -> !getCodeValue(result))
                // 每次重试的间隔时间
                .withWaitStrategy(WaitStrategies.fixedWait(guavaRetryBO.getWaitTimeSeconds(), TimeUnit.SECONDS))
                // 最大的重试次数
                .withStopStrategy(StopStrategies.stopAfterAttempt(maxRetryCount))
                .build();
        try {
            // invokeService does not throw on lookup or invoke errors, so those failures arrive as
            // a null result, which getCodeValue rejects and the retryer repeats.
            return retryer.call(() -> {
                // Each call is one attempt; the retryer waits between attempts and checks the
                // result.
                Object taskRspBO = invokeService(batchRetryReqBO.getData(), batchRetryReqBO.getServiceName());
                log.info("第{}次重试的结果：入参：{}，出参：{}", currentRetryCount.incrementAndGet(), JSON.toJSONString(batchRetryReqBO.getData()),
                        JSON.toJSONString(taskRspBO));
                // 返回结果
                return taskRspBO;
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (RetryException e) {
            // When every attempt is rejected, callers get null, the same value as when retryFlag
            // is false.
            return null;
        }
    }

    private Object invokeService(List data, String serviceName) {
        Object o = null;
        try {
            // Throws if no bean has this name; the catch below leaves o as null.
            Object service = applicationContext.getBean(serviceName);
            // Looked up on the runtime class, so the method must be public.
            Method methodResult = service.getClass().getMethod(methodName, List.class);
            o = methodResult.invoke(service,data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * 获取状态码
     */
    private Boolean getCodeValue(Object result) {
        // The JSON round trip lets any object that exposes a respCode property be checked.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(result));
        // Example: respCode "0000" passes, while "8888" or a missing or empty respCode fails and
        // triggers another attempt.
        if (jsonObject == null || ObjectUtils.isEmpty(jsonObject.get(CommConstant.RESPCODE)) ||
                !CommConstant.CODE_VALUE.equals(String.valueOf(jsonObject.get(CommConstant.RESPCODE)))) {
            return false;
        }
        return true;
    }

    /**
     * 拿到spring的上下文
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this when it creates the bean, before batchTaskGuavaRetry can use the
        // context.
        this.applicationContext = applicationContext;
    }
}
