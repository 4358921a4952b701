// Stand-in for the IntelliJ Platform API (not the IDE's code): services and their persisted state.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus
import java.io.File
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface ComponentManager {
    val messageBus: MessageBus
    fun <T : Any> getService(serviceClass: Class<T>): T
}

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Target(AnnotationTarget.CLASS)
annotation class Storage(val value: String = "")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Nothing =
    throw RuntimeException("Cannot find service ${serviceClass.name} in $componentManager")

interface PersistentStateComponent<T : Any> {
    val state: T?
}

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
    final override val state: T = initialState
}

/** Each stored property keeps its value; the stand-in writes them all to the storage file on every change. */
abstract class BaseState {
    internal val stored = mutableListOf<StoredProperty<*>>()
    internal var onChange: () -> Unit = {}

    protected fun property(defaultValue: Int): StoredProperty<Int> = StoredProperty(defaultValue) { it.toInt() }
    protected fun string(defaultValue: String? = null): StoredProperty<String?> = StoredProperty(defaultValue) { it }

    internal fun write(file: File) {
        val props = Properties()
        // Every non-null value is written, defaults included, whereas the platform's serializer
        // leaves out properties that still hold their default.
        stored.forEach { p -> p.value?.let { props[p.name] = it.toString() } }
        file.parentFile.mkdirs()
        file.outputStream().use { props.storeToXML(it, null) }
    }

    internal fun read(file: File) {
        if (!file.exists()) return
        val props = Properties().apply { file.inputStream().use { loadFromXML(it) } }
        stored.forEach { p -> props.getProperty(p.name)?.let(p::parse) }
    }
}

class StoredProperty<T>(internal var value: T, private val fromText: (String) -> T) : ReadWriteProperty<BaseState, T> {
    internal lateinit var name: String

    operator fun provideDelegate(thisRef: BaseState, property: KProperty<*>): StoredProperty<T> {
        name = property.name
        thisRef.stored += this
        return this
    }

    internal fun parse(text: String) {
        value = fromText(text)
    }

    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    /**
     * onChange fires even when the new value equals the old one; the platform counts a
     * modification only for a changed value.
     */
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
        this.value = value
        thisRef.onChange()
    }
}
