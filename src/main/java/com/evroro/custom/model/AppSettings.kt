package com.evroro.custom.model

/**
 * Both are compile-time constants; a device with other numbering needs both changed.
 */
const val SIDE_KEY_DEVICE_PATH = "/dev/input/event2"
const val SIDE_KEY_CODE = 672

const val DEFAULT_UNKNOWN_MORSE_TOAST = "\u672a\u77e5\u64cd\u4f5c\u5e8f\u5217"
