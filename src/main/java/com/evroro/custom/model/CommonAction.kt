/*
 * Names common shortcut targets, each with a title string; settings files store the constant name,
 * so renaming a constant makes files saved before the rename fail to load.
 */
package com.evroro.custom.model

enum class CommonAction(val title: String) {
    WECHAT_PAY("\u5fae\u4fe1\u4ed8\u6b3e\u7801"),
    WECHAT_SCAN("\u5fae\u4fe1\u626b\u4e00\u626b"),
    ALIPAY_PAY("\u652f\u4ed8\u5b9d\u4ed8\u6b3e\u7801"),
    ALIPAY_RECEIVE("\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801"),
    ALIPAY_SCAN("\u652f\u4ed8\u5b9d\u626b\u4e00\u626b"),
    FLASH_MEMORY("\u4e00\u952e\u95ea\u8bb0"),
    XIAOBU_MEMORY("\u5c0f\u5e03\u8bb0\u5fc6")
}
