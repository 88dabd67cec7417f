// Stand-in for the camera app (com.oplus.camera): one screen with the shutter and the front/rear
// switch views that CameraShutterBridge looks up by resource entry name. The camera's resources do
// not exist under Robolectric, so this activity's Resources know those two names; each view keeps
// the touches it gets.
package com.oplus.camera

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class CameraActivity : Activity() {
    private var names: Resources? = null
    lateinit var shutter: View
    lateinit var switchButton: View

    override fun getResources(): Resources = names ?: CameraResources(super.getResources()).also { names = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        switchButton = probe(SWITCH_ID, SWITCH_X, BUTTON_Y).also(root::addView)
        shutter = probe(SHUTTER_ID, SHUTTER_X, BUTTON_Y).also(root::addView)
        setContentView(root)
    }

    /** Moves the shutter onto the switch button, as a layout change that the bridge must not trust. */
    fun misplaceShutter() {
        shutter.layoutParams = params(SWITCH_X + 10, BUTTON_Y + 10)
    }

    private fun probe(viewId: Int, x: Int, y: Int) = object : View(this) {
        override fun onTouchEvent(event: MotionEvent): Boolean {
            touches += "${NAMES[viewId]} ${MotionEvent.actionToString(event.actionMasked)} at (${event.rawX.toInt()}, ${event.rawY.toInt()})"
            return true
        }
    }.apply { id = viewId; layoutParams = params(x, y) }

    private fun params(x: Int, y: Int) = FrameLayout.LayoutParams(SIZE, SIZE).apply { leftMargin = x; topMargin = y }

    private class CameraResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
        override fun getIdentifier(name: String?, defType: String?, defPackage: String?): Int =
            NAMES.entries.firstOrNull { it.value == name && defType == "id" && defPackage == PACKAGE }?.key
                ?: super.getIdentifier(name, defType, defPackage)

        override fun getResourceEntryName(resid: Int): String = NAMES[resid] ?: super.getResourceEntryName(resid)
    }

    companion object {
        const val PACKAGE = "com.oplus.camera"
        const val SHUTTER_ID = 0x7f0c0001
        const val SWITCH_ID = 0x7f0c0002
        private const val SIZE = 80
        private const val SHUTTER_X = 120
        private const val SWITCH_X = 220
        private const val BUTTON_Y = 360
        val NAMES = mapOf(SHUTTER_ID to "shutter_button", SWITCH_ID to "switch_camera_button")

        /** Every touch a view got, e.g. "shutter_button ACTION_DOWN at (160, 400)". */
        val touches = mutableListOf<String>()
    }
}
