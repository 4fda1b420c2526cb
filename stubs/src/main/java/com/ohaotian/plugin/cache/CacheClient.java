/*
 * Stand-in for the com.ohaotian.plugin framework's Redis client, which no registry serves.
 * It hands out real Jedis clients built from the host's redis.host setting.
 */
package com.ohaotian.plugin.cache;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

public class CacheClient {

    private JedisPool jedisPool;

    private JedisCluster jedisCluster;

    /**
     * @param hosts one host:port for a single node, or a comma-separated list of cluster nodes
     */
    public CacheClient(String hosts) {
        if (hosts.contains(",")) {
            Set<HostAndPort> nodes = new HashSet<>();
            for (String node : hosts.split(",")) {
                nodes.add(HostAndPort.from(node.trim()));
            }
            jedisCluster = new JedisCluster(nodes);
        } else {
            HostAndPort node = HostAndPort.from(hosts.trim());
            jedisPool = new JedisPool(node.getHost(), node.getPort());
        }
    }

    public JedisPool getJedisPool() {
        return jedisPool;
    }

    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }
}
