// Stand-in for the IntelliJ Platform API (not the IDE's code): topics and the message bus that delivers them.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Topics are told apart by identity, not by their display name. */
class Topic<L> private constructor(val displayName: String, val listenerClass: Class<L>) {
    override fun toString() = displayName

    companion object {
        @JvmStatic
        fun <L> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
    }
}

interface MessageBusConnection : Disposable {
    fun <L> subscribe(topic: Topic<L>, handler: L)
}

/** A publisher calls, on the publishing thread, every subscriber of this bus and of the buses below it. */
class MessageBus(private val parent: MessageBus? = null) {
    private val connections = CopyOnWriteArrayList<Connection>()
    private val children = CopyOnWriteArrayList<MessageBus>()

    init {
        parent?.children?.add(this)
    }

    fun connect(): MessageBusConnection = Connection().also { connections += it }

    fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

    fun <L> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { self, method, args ->
            when (method.name) {
                "toString" -> "publisher of $topic"
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                else -> handlers(topic).forEach {
                    try {
                        method.invoke(it, *(args ?: emptyArray()))
                    } catch (e: InvocationTargetException) {
                        // A throwing subscriber here stops delivery to the subscribers after it,
                        // unlike the platform's bus, which collects the exceptions, still calls
                        // the remaining subscribers and rethrows afterwards.
                        throw e.targetException
                    }
                }.let { null }
            }
        }
        return topic.listenerClass.cast(proxy)
    }

    private fun handlers(topic: Topic<*>): List<Any?> =
        connections.flatMap { c -> c.subscriptions.filter { it.first === topic }.map { it.second } } +
            children.flatMap { it.handlers(topic) }

    fun dispose() {
        parent?.children?.remove(this)
        connections.clear()
    }

    private inner class Connection : MessageBusConnection {
        val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any?>>()

        override fun <L> subscribe(topic: Topic<L>, handler: L) {
            subscriptions += topic to handler
        }

        override fun dispose() {
            connections.remove(this)
        }
    }
}
