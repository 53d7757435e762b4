/*
 * Wraps an access-ordered LinkedHashMap, so each get or put moves its key last and entries iterate
 * least recently used first.
 */
package util

class LruCache<KT : Any, VT : Any>(capacity: Int, loadFactor: Float) {
    private val map = LinkedHashMap<KT, VT>(capacity, loadFactor, true)

    operator fun get(key: KT) = map[key]

    val entries get() = map.entries

    fun isEmpty() = map.isEmpty()

    fun put(key: KT, value: VT) = map.put(key, value)

    fun remove(key: KT) = map.remove(key)
}
