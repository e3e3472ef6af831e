/*
 * There is one shared instance. An id joins prefix, current millis and an atomic counter as text,
 * so prefix "A", time 1000 and count 5 give "A10005".
 */
package com.torravio.common;

import java.util.concurrent.atomic.AtomicLong;

public final class MessageIdGenerator {

	private static final MessageIdGenerator INSTANCE = new MessageIdGenerator();

	private final AtomicLong sequence = new AtomicLong();

	private MessageIdGenerator() {
	}

	public static MessageIdGenerator getInstance() {
		return INSTANCE;
	}

	public String generateId(String pPrefix) {
		return pPrefix + System.currentTimeMillis() + sequence.incrementAndGet();
	}
}
