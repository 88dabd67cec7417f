/*
 * Lists the packages the module hooks, in a fixed order with the system framework first, and
 * checks a chosen scope against them. missingRequired and missing filter entries directly, so
 * their results follow the entries order, whatever order scope has.
 */
package com.evroro.custom.data

/**
 * 灵犀模块的 Hook 作用域：固定顺序的可注入域（系统框架在最前）及其校验。
 */
object ModuleScope {
    /**
     * Example: for a scope holding only this package, missingRequired returns an empty list and
     * missing returns the camera package and then the shortcuts package.
     */
    const val SYSTEM_FRAMEWORK: String = "android"
    const val CAMERA: String = "com.oplus.camera"
    const val SHORTCUTS: String = "com.coloros.shortcuts"

    /**
     * 单个可注入域。
     * @param packageName 包名。
     * @param label 人类可读名称。
     * @param description 一行说明。
     * @param required 是否必需（系统框架是唯一必需域）。
     */
    data class Entry(
        val packageName: String,
        val label: String,
        val description: String,
        val required: Boolean,
    )

    /**
     * 固定顺序的可注入域。
     */
    val entries: List<Entry> = listOf(
        Entry(
            SYSTEM_FRAMEWORK, "系统框架",
            "灵犀键按下 / 单击 / 双击 / 长按的拦截与分发",
            required = true,
        ),
        Entry(CAMERA, "相机", "相机内的拍照 / 录像按键注入", required = false),
        Entry(SHORTCUTS, "快捷指令", "小布快捷指令的执行通道", required = false),
    )

    /** 全部域的包名。 */
    val allPackages: List<String> = entries.map { it.packageName }

    /**
     * [scope] 中缺少的必需域包名。
     */
    fun missingRequired(scope: Collection<String>): List<String> = entries
        .filter { it.required && it.packageName !in scope }
        .map(Entry::packageName)

    /** [scope] 中缺少的每个域（必需与可选）的包名。 */
    fun missing(scope: Collection<String>): List<String> = entries
        .filter { it.packageName !in scope }
        .map(Entry::packageName)

    /**
     * [packageName] 是否在 [scope] 中。
     */
    fun isChecked(scope: Collection<String>, packageName: String): Boolean = packageName in scope
}
