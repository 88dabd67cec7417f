package com.evroro.custom

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows every pointer event so touches never reach the layers beneath.
internal object ConsumePointerEventsHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Never exits on its own; the loop ends only when the pointer-input coroutine is
            // cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
