/*
 * An immutable set that keeps insertion order by storing each element in a persistent hash map
 * alongside a Links value naming its previous and next elements. The set remembers its first and
 * last element, and iteration walks the chain from the first one. Every add or remove returns a
 * new set built on an updated map and leaves the original untouched. Size and membership come
 * straight from the map.
 */
package immutable.orderedset

import immutable.PersistentSet
import immutable.common.EndOfChain
import immutable.trie.PersistentHashMap

class OrderedPersistentSet<T>(
    private val firstElement: Any?,
    private val lastElement: Any?,
    private val map: PersistentHashMap<Any?, Any>
) : AbstractSet<T>(), PersistentSet<T> {
    companion object {
        // An empty set has the chain end marker as both its first and last element.
        private val EMPTY = OrderedPersistentSet<Any>(EndOfChain, EndOfChain, PersistentHashMap.empty())
        /**
         * A single empty instance is shared; the unchecked cast is safe to use for any T because
         * the type is erased.
         */
        fun <T> getEmpty(): PersistentSet<T> = EMPTY as OrderedPersistentSet<T>
    }

    override fun add(element: T): PersistentSet<T> {
        // Adding an element that is already present returns the same set, so its position in the
        // order stays where it was.
        if (map.containsKey(element)) return this
        return if (isEmpty()) {
            val newMap = map.put(element, Links())
            OrderedPersistentSet(element, element, newMap)
        } else {
            val lastElement = this.lastElement
            // Two map updates: the old last element's links gain the new element as next, and the
            // new element's links point back to the old last.
            val newMap = map.put(lastElement, (map[lastElement]!! as Links).withNext(element)).put(element, Links(lastElement))
            OrderedPersistentSet(firstElement, element, newMap)
        }
    }

    override fun contains(element: T): Boolean {
        return map.containsKey(element)
    }

    override fun iterator(): Iterator<T> {
        return SetIterator(firstElement, map)
    }

    override val size: Int
        get() = map.size

    override fun remove(element: T): PersistentSet<T> {
        val links = map[element] as Links? ?: return this
        // Removing [a, b, c] minus b gives a the next c and c the previous a, while first and last
        // stay a and c.
        var newMap = map.remove(element)
        // Relink the neighbours of the removed element to each other.
        if (links.hasPrevious()) {
            val previous = newMap[links.previous()]!! as Links
            newMap = newMap.put(links.previous(), previous.withNext(links.next()))
        }
        if (links.hasNext()) {
            val next = newMap[links.next()]!! as Links
            newMap = newMap.put(links.next(), next.withPrevious(links.previous()))
        }
        // Only the removed first element moves the head, to its successor; likewise only the
        // removed last element moves the tail, to its predecessor.
        val newFirst: Any? = if (!links.hasPrevious()) links.next() else this.firstElement
        val newLast: Any? = if (!links.hasNext()) links.previous() else this.lastElement
        return OrderedPersistentSet(newFirst, newLast, newMap)
    }
}
