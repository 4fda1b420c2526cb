/*
 * Checks, by capturing standard output, that a message published on the updateTaskDate channel is
 * printed by the application's subscriber together with the entries of the list stored under the
 * same key.
 */
package com.zenronix.example;

import com.ohaotian.plugin.cache.CacheClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import redis.clients.jedis.Jedis;

import static com.zenronix.example.TestProcessor.await;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class RedisMessageSubscriberTest {

    @Autowired
    private CacheClient cacheClient;

    @Test
    void aPublishedMessagePrintsItAndTheHistoryList(CapturedOutput output) {
        try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
            jedis.del("updateTaskDate");
            // The key serves both as a channel and as a list, and its two entries are the history
            // lines expected in the output.
            jedis.rpush("updateTaskDate", "a", "b");
            // The container subscribes in the background: publish until it is listening.
            await("a subscriber", () -> jedis.publish("updateTaskDate", "hello") > 0);
        }
        // Printing happens on the listener's thread after publish returns, so the output is polled
        // rather than read once.
        await("the printed lines", () -> output.getOut().contains("Received message from channel: updateTaskDate, Message: hello")
                && output.getOut().contains("History message: a") && output.getOut().contains("History message: b"));
    }
}
