/*
 * Exposes Mock.delay as a mutable property reference over a bound receiver: get and set cast the
 * receiver to Mock and read or write delay directly.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Mock
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * [Mock.delay] direct access.
 */
private class DelayProperty(thisRef: Any?) :
    MutablePropertyReference0Impl(
        thisRef,
        Mock::class.java,
        "delay",
        "getDelay()Ljava/lang/String;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as Mock).delay
    }

    override fun set(value: Any?) {
        (receiver as Mock).delay = value as String?
    }
}
