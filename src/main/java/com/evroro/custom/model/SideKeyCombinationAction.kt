/*
 * Lists NONE plus three media-control actions, each with a Chinese title.
 */
package com.evroro.custom.model

enum class SideKeyCombinationAction(val title: String) {
    NONE("不使用"),
    MEDIA_PREVIOUS("媒体切换上一首"),
    MEDIA_NEXT("媒体切换下一首"),
    MEDIA_PAUSE("媒体暂停/播放");
}
