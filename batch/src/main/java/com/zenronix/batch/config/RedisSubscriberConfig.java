/*
 * Registers a subscriber bean and a listener container that passes messages published on the
 * updateTaskDate Redis channel to it, using the connection factory the host application provides.
 */
package com.zenronix.batch.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * 订阅 updateTaskDate 频道，使用宿主提供的 RedisConnectionFactory
 */
@Configuration
public class RedisSubscriberConfig {

    @Bean
    public RedisMessageSubscriber redisMessageSubscriber() {
        return new RedisMessageSubscriber();
    }

    /**
     * Spring supplies the subscriber bean declared above as the parameter, so the container and
     * the context share one instance.
     */
    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory,
                                                                       RedisMessageSubscriber redisMessageSubscriber) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // Only messages on this exact channel name reach the subscriber.
        container.addMessageListener(redisMessageSubscriber, new ChannelTopic("updateTaskDate"));
        return container;
    }
}
