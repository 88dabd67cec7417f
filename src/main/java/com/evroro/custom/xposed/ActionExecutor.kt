package com.evroro.custom.xposed

private const val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000

private const val CATEGORY_APP_CAMERA = "android.intent.category.APP_CAMERA"

private const val KEYCODE_VIDEO_CAMERA = 79
