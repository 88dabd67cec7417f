// Stand-in for the phone that runs the module: the start command. It runs XposedEntry under
// XposedFramework inside Robolectric (through ModuleRig, with the ROM / camera / shortcuts
// stand-ins), feeds key events at given times and prints the module's log and what the system did.
// Its name escapes surefire's test patterns, so it runs only when named.
package com.evroro.custom.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * `mvn -q test -Dtest=ModuleHost -Dmodule.path=PATH -Dmodule.settings=FILE -Dmodule.keys=STEPS`
 *
 * PATH (default phone) picks which ROM classes system_server's class loader shows, hence the hook
 * path: `lingxi` (StrategyEvroRo$1), `service` (InputKeyEventNotifyService), `oplus`
 * (StrategyActionButtonKeyLaunchApp), `phone` (only AOSP's PhoneWindowManager, which every path but
 * raw also shows and which gets the volume keys), `raw` (none: the module reads input events, which
 * the host writes as 24-byte input_event records into a FIFO at RawInputEventReader.devicePath).
 * FILE is a settings JSON file (the app's export format); without it the module has its defaults.
 * STEPS, comma separated, each at MS milliseconds from the start:
 *  - `[KEY:]ACTION@MS`: KEY = side (672, the default), single (670) / double (671) (the LingXi ROM's
 *    tap confirmations), volup, voldown or a key code; ACTION = down, up or press (down then up);
 *  - `fg=PACKAGE@MS`: PACKAGE comes to the foreground; `screen=off@MS` / `screen=on@MS` (interactive);
 *    `ime=on@MS` / `ime=off@MS`: the input method window shows / hides (for cursor control);
 *  - `misplace@MS`: the camera moves its shutter onto its front/rear switch;
 *  - `end@MS`: run the clock to MS (else it runs 3 s past the last step).
 * E.g. `down@0,up@80,down@200,up@260` (double press), `fg=com.oplus.camera@0,press@100`,
 * `down@0,volup:press@200,up@400` (side key + volume up), `down@0,up@80,single:press@400` (lingxi).
 */
@RunWith(RobolectricTestRunner::class)
class ModuleHost {
    @Test
    fun run() {
        val settings = System.getProperty("module.settings")?.takeIf { it.isNotBlank() }?.let { File(it).readText() }
        val rig = ModuleRig(System.getProperty("module.path") ?: "phone", settings)
        try { rig.keys(System.getProperty("module.keys").orEmpty()) } finally { println(rig.report()) }
    }
}
