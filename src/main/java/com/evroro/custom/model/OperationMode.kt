/*
 * Lists three operating modes, each with a Chinese display title.
 */
package com.evroro.custom.model

enum class OperationMode(val title: String) {
    DISABLED("关闭"),
    SIMPLE("简单"),
    MORSE("摩斯电码")
}
