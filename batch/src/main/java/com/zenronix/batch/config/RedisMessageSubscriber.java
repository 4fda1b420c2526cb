/*
 * Handles Redis pub/sub messages: when the configured host has no comma, it borrows a Jedis
 * connection from the pool, prints the message's channel and body, then prints each entry of the
 * updateTaskDate list.
 */
package com.zenronix.batch.config;

import com.ohaotian.plugin.cache.CacheClient;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import redis.clients.jedis.Jedis;

public class RedisMessageSubscriber implements MessageListener {
    @Autowired
    private CacheClient cacheClient;
    @Value("${redis.host}")
    private String host;
    /**
     * Key of the Redis list that is read on each message.
     */
    private final String channelName = "updateTaskDate";

    @Override
    public void onMessage(Message message, byte[] pattern) {
        if (host.contains(",")) {
            cacheClient.getJedisCluster();
        } else {
            // Try-with-resources closes the pooled Jedis, which returns it to the pool.
            try (Jedis jedis = cacheClient.getJedisPool().getResource()) {
                String channel = new String(message.getChannel());
                String messageBody = new String(message.getBody());
                System.out.println("Received message from channel: " + channel + ", Message: " + messageBody);
                // The range 0 to -1 covers the whole list, and a missing key yields an empty list.
                List<String> historyMessages = jedis.lrange(channelName, 0, -1);
                for (String historyMessage : historyMessages) {
                    System.out.println("History message: " + historyMessage);
                }
            }
        }
    }
}
