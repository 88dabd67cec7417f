package com.evroro.custom.xposed

/** The process being hooked: its package and the class loader its classes come from. */
data class PackageHookParam(val packageName: String, val classLoader: ClassLoader)
