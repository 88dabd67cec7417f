/*
 * Millisecond bounds and defaults for cursor timing; fromJson clamps stored values into each
 * MIN..MAX range.
 */
package com.evroro.custom.model

const val MIN_CURSOR_LONG_PRESS_MS = 100L

const val MAX_CURSOR_LONG_PRESS_MS = 1_000L

const val DEFAULT_CURSOR_LONG_PRESS_MS = 500L

const val MIN_CURSOR_REPEAT_INTERVAL_MS = 16L

const val MAX_CURSOR_REPEAT_INTERVAL_MS = 200L

const val DEFAULT_CURSOR_REPEAT_INTERVAL_MS = 32L
