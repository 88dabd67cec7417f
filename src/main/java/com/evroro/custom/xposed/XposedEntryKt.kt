package com.evroro.custom.xposed

internal const val TAG = "EvroRoCustom"
/**
 * Package name that triggers the camera bridge install.
 */
const val CAMERA_PACKAGE = "com.oplus.camera"
