// Stand-in for libxposed's service library (io.github.libxposed.service): hands the framework's
// service to the app. On a phone the framework binds it; here the framework host in stubs/host
// does, through bind().
package io.github.libxposed.service

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)

        fun onServiceDied(service: XposedService)
    }

    private val listeners = mutableListOf<OnServiceListener>()
    private var bound: XposedService? = null

    /** The listener hears of a service bound before or after it registers. */
    fun registerListener(listener: OnServiceListener) {
        listeners += listener
        bound?.let(listener::onServiceBind)
    }

    fun bind(service: XposedService?) {
        bound?.let { old -> listeners.forEach { it.onServiceDied(old) } }
        bound = service
        service?.let { new -> listeners.forEach { it.onServiceBind(new) } }
    }
}
