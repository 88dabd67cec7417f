/*
 * Lists three gestures (single, double and long press), each with a Chinese display title.
 */
package com.evroro.custom.model

enum class Gesture(val title: String) {
    SINGLE("单击"),
    DOUBLE("双击"),
    LONG("长按")
}
