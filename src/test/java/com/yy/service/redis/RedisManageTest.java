/*
 * Checks that RedisManage.init builds the RedisUtil pool from the settings: a pooled connection
 * reaches the server on port 6380 and round-trips a non-ASCII value.
 */
package com.yy.service.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Redis from bin/test-servers.sh: port 6380 with a password, both read from the example's dbconfig. */
public class RedisManageTest {
	@Test
	public void initSetsUpThePoolFromTheSettings() {
		new RedisManage().init();
		assertTrue(RedisUtil.isEnabled());
		Jedis jedis = RedisUtil.getResource();
		try {
			assertEquals("6380", jedis.configGet("port").get("port"));
			jedis.set("yy-test", "值");
			assertEquals("值", jedis.get("yy-test"));
		} finally {
			RedisUtil.returnResource(jedis);
		}
		// One idle connection shows that returnResource gave the borrowed connection back to the
		// pool.
		assertEquals(1, RedisUtil.getPool().getNumIdle());
	}
}
