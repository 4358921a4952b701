// Stand-in for the IntelliJ Platform API (not the IDE's code): user data keys, the disposal tree, system facts and icons.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

class Key<T> private constructor(private val name: String) {
    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
    private val data = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}

/** Children are disposed before their parent, the last registered first. */
object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(children) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val own = synchronized(children) { children.remove(disposable) } ?: mutableListOf()
        own.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}

object SystemInfo {
    @JvmField val OS_NAME: String = System.getProperty("os.name")
    @JvmField val OS_VERSION: String = System.getProperty("os.version")
    @JvmField val JAVA_VERSION: String = System.getProperty("java.version")
    @JvmField val JAVA_RUNTIME_VERSION: String = System.getProperty("java.runtime.version")
}

/** Swing draws no SVG: an icon found on the classpath is drawn as an empty 16x16 space. */
object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon {
        checkNotNull(aClass.getResource(path)) { "Icon not found: $path" }
        return object : Icon {
            override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
            override fun getIconWidth() = 16
            override fun getIconHeight() = 16
        }
    }
}
