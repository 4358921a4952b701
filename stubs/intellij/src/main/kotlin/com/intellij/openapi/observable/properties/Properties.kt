// Stand-in for the IntelliJ Platform API (not the IDE's code): observable properties that the UI DSL can follow.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** A value that tells its listeners after every change. */
interface ObservableProperty<T> {
    fun get(): T
    fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
    fun set(value: T)
}

/** Holds a value; [set] always notifies the listeners, in the order they subscribed, even when the value is equal. */
class AtomicProperty<T>(initialValue: T) : ObservableMutableProperty<T> {
    private val value = AtomicReference(initialValue)
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    override fun get(): T = value.get()

    override fun set(value: T) {
        this.value.set(value)
        listeners.forEach { it(value) }
    }

    override fun afterChange(listener: (T) -> Unit) {
        listeners.add(listener)
    }
}
