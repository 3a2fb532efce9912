package com.landetia.time;

import java.time.Instant;

/**
 * Stand-in for the maker's Nanoval, which no registry serves: formats a nanosecond epoch value as
 * UTC text.
 */
public final class Nanoval {
	private Nanoval() {
	}

	public static String formatUtc(final long nanos) {
		return Instant.ofEpochSecond(0, nanos).toString();
	}
}
