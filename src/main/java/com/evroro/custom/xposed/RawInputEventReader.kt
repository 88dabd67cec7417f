/*
 * Reads the side-key device node directly on a daemon thread and feeds each side-key press and
 * release to a SideKeyController. Every 24-byte record is parsed in place and kept only when it is
 * a key event of SIDE_KEY_CODE with value 1 (down) or 0 (up). Kept events are posted through
 * HandlerBridge, and the settings are read inside each posted block. When the module is disabled
 * there, the controller is cancelled instead of getting the event.
 */
package com.evroro.custom.xposed

import com.evroro.custom.model.SIDE_KEY_CODE
import com.evroro.custom.model.SIDE_KEY_DEVICE_PATH
import com.evroro.custom.onXposedFailure
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Last-resort side-key source: reads 64-bit struct input_event records (16-byte timeval, u16 type,
 * u16 code, s32 value, little-endian) from the device on its own thread.
 */
object RawInputEventReader {
    private const val EVENT_SIZE = 24
    private const val EV_KEY = 1

    /**
     * Read when a reader starts, so a change affects only readers started afterwards.
     */
    internal var devicePath = SIDE_KEY_DEVICE_PATH

    fun start(controller: SideKeyController, executor: ActionExecutor) {
        val path = devicePath
        Thread({ read(path, controller, executor) }, "EvroRoCustom-input").apply { isDaemon = true }.start()
    }

    private fun read(path: String, controller: SideKeyController, executor: ActionExecutor) {
        runCatching {
            FileInputStream(path).use { input ->
                XposedBridge.log("EvroRoCustom: raw input reader opened $path")
                val buffer = ByteArray(EVENT_SIZE)
                val event = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                // The loop ends at end of stream or on a short read; a partial final record is
                // dropped.
                while (input.readNBytes(buffer, 0, EVENT_SIZE) == EVENT_SIZE) {
                    // Type sits at byte 16, code at 18 and value at 20; masking with 0xffff reads
                    // the shorts as unsigned.
                    val type = event.getShort(16).toInt() and 0xffff
                    val code = event.getShort(18).toInt() and 0xffff
                    val value = event.getInt(20)
                    // Value 2 (auto-repeat) and every other type or code are skipped.
                    if (type != EV_KEY || code != SIDE_KEY_CODE || (value != 0 && value != 1)) continue
                    HandlerBridge.post {
                        val settings = SettingsReader.load()
                        when {
                            !settings.enabled -> controller.cancel()
                            value == 1 -> controller.onDown(settings, executor, true)
                            else -> controller.onUp(settings, executor, true)
                        }
                    }
                }
            }
            XposedBridge.log("EvroRoCustom: raw input reader reached the end of $path")
        }.onXposedFailure("read raw input $path")
    }
}
