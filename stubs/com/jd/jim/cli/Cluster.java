package com.jd.jim.cli;

import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisPooled;

/**
 * Stand-in for the outside Redis cluster client of the same name, which no registry serves: the
 * calls this library makes, handed on to Jedis against one Redis server.
 */
public class Cluster {

    private final JedisPooled jedis;

    public Cluster(String host, int port) {
        this.jedis = new JedisPooled(host, port);
    }

    public long incr(byte[] key) {
        return jedis.incr(key);
    }

    public long incr(String key) {
        return jedis.incr(key);
    }

    public long ttl(byte[] key) {
        return jedis.ttl(key);
    }

    public long ttl(String key) {
        return jedis.ttl(key);
    }

    public boolean expire(byte[] key, long timeout, TimeUnit unit) {
        return jedis.expire(key, unit.toSeconds(timeout)) == 1L;
    }

    public boolean expire(String key, long timeout, TimeUnit unit) {
        return jedis.expire(key, unit.toSeconds(timeout)) == 1L;
    }
}
