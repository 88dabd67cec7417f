// Stand-in for the phone that runs the module: the start command (run only when named: surefire's patterns miss it).
package com.evroro.custom.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * `mvn -q test -Dtest=ModuleHost -Dmodule.path=PATH -Dmodule.settings=FILE -Dmodule.keys=STEPS`
 *
 * PATH, the ROM classes shown, so the hook path: lingxi, service, oplus, phone (default) or raw
 * (keys go as input_event records into a FIFO). FILE: settings JSON (the app's export format).
 * STEPS, comma separated, at MS ms from the start: `[KEY:]down|up|press@MS` (KEY: side, the
 * default, single / double (LingXi's 670 / 671), volup, voldown or a code), `fg=PACKAGE@MS`
 * (to the foreground), `ime=on|off@MS`, `misplace@MS` (shutter onto the switch).
 * E.g. `down@0,up@80,down@200,up@260` (a double press).
 */
@RunWith(RobolectricTestRunner::class)
class ModuleHost {
  @Test
  fun run() {
    val settings = System.getProperty("module.settings")?.takeIf(String::isNotBlank)?.let { File(it).readText() }
    val rig = ModuleRig(System.getProperty("module.path") ?: "phone", settings)
    println(rig.keys(System.getProperty("module.keys").orEmpty()))
  }
}
