package com.evroro.custom.model

/**
 * Each action carries its label in title; valueOf matches the constant name, not the title.
 * CAMERA_SHUTTER is app-scoped: it only runs from the camera app's profile.
 */
enum class ActionType(val title: String) {
    NONE("不执行操作"),
    OPEN_APP("打开应用"),
    URL_SCHEME("打开 Url Scheme"),
    SHELL_COMMAND("执行 Shell 指令（Root）"),
    SHORTCUT("运行小布快捷指令"),
    COMMON_ACTION("常用功能"),
    FLASHLIGHT("手电筒开关"),
    DND("勿扰模式开关"),
    RING_MODE("响铃 / 静音切换"),
    OPEN_CAMERA("打开相机"),
    CAMERA_SHUTTER("相机快门")
}
