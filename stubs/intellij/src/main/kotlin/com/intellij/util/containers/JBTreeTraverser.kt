// Stand-in for the IntelliJ Platform API (not the IDE's code): lazy iterables and a tree walker.
package com.intellij.util.containers

/** An iterable that is walked anew each time. */
open class JBIterable<E>(private val source: () -> Iterator<E>) : Iterable<E> {
    override fun iterator(): Iterator<E> = source()

    /** The elements that are instances of [type]. */
    fun <C> filter(type: Class<C>): JBIterable<C> =
        JBIterable { asSequence().filter(type::isInstance).map(type::cast).iterator() }
}

/** The nodes below and including [root], pre-order. */
class JBTreeTraverser<T>(root: T?, children: (T) -> Iterable<T>) : JBIterable<T>({
    sequence {
        val stack = ArrayDeque<T>()
        root?.let(stack::addLast)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            children(node).reversed().forEach(stack::addLast)
        }
    }.iterator()
})
