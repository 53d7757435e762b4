/*
 * Builds copies of a trie node's flat buffer with entries inserted, removed or moved, and never
 * changes the array it is given. Key/value pairs take two adjacent slots and a child node takes
 * one, so pair operations shift entries by two. Mixed operations shift by one: a pair becoming a
 * node shrinks the buffer by one, and a node slot becoming a pair grows it by one. The public
 * methods delegate to private copy routines.
 */
package immutable.trie

internal object TrieNodeArrays {
    fun insertPair(array: Array<Any?>, index: Int, key: Any?, value: Any?): Array<Any?> {
        return insertPairInto(array, index, key, value)
    }

    fun removeKeyValue(array: Array<Any?>, index: Int): Array<Any?> {
        return removePairFrom(array, index)
    }

    fun removeAt(array: Array<Any?>, index: Int): Array<Any?> {
        return removeElementFrom(array, index)
    }

    fun replacePairWithNode(array: Array<Any?>, pairIndex: Int, nodeIndex: Int, newNode: TrieNode<*, *>): Array<Any?> {
        return copyReplacingPairWithNode(array, pairIndex, nodeIndex, newNode)
    }

    fun insertPairCopy(
        array: Array<Any?>,
        pairIndex: Int,
        nodeIndex: Int,
        key: Any?,
        value: Any?
    ): Array<Any?> {
        return insertPairCopyAt(array, pairIndex, nodeIndex, key, value)
    }

    // Five bits of the hash select the slot at each trie level.
    fun indexSegment(index: Int, shift: Int): Int {
        // For example, index 100 with shift 5 gives (100 shr 5) and 31 = 3.
        return index shr shift and 31
    }

    private fun insertPairInto(array: Array<Any?>, position: Int, key: Any?, value: Any?): Array<Any?> {
        // Inserting k, v at position 0 into [a, b] gives [k, v, a, b].
        val newArray = arrayOfNulls<Any>(array.size + 2)
        array.copyInto(newArray, 0, 0, position)
        array.copyInto(newArray, position + 2, position, array.size)
        newArray[position] = key
        newArray[position + 1] = value
        return newArray
    }

    private fun removePairFrom(array: Array<Any?>, position: Int): Array<Any?> {
        // The two slots starting at position are dropped and the slots after them move two places
        // to the left.
        val newArray = arrayOfNulls<Any>(array.size - 2)
        array.copyInto(newArray, 0, 0, position)
        array.copyInto(newArray, position, position + 2, array.size)
        return newArray
    }

    private fun removeElementFrom(array: Array<Any?>, position: Int): Array<Any?> {
        val newArray = arrayOfNulls<Any>(array.size - 1)
        array.copyInto(newArray, 0, 0, position)
        array.copyInto(newArray, position, position + 1, array.size)
        return newArray
    }

    // The pair at pairIndex is dropped and the node is stored just before the shifted nodeIndex.
    private fun copyReplacingPairWithNode(array: Array<Any?>, pairIndex: Int, nodeIndex: Int, newNode: TrieNode<*, *>): Array<Any?> {
        // For example, [a, b, c, d, N] with pairIndex 0 and nodeIndex 4 becomes [c, d, X, N],
        // where X is newNode.
        val newArray = arrayOfNulls<Any>(array.size - 1)
        array.copyInto(newArray, 0, 0, pairIndex)
        array.copyInto(newArray, pairIndex, pairIndex + 2, nodeIndex)
        newArray[nodeIndex - 2] = newNode
        array.copyInto(newArray, nodeIndex - 1, nodeIndex, array.size)
        return newArray
    }

    // Grows the array by one slot and writes the pair at nodeIndex, shifting the entries in between.
    private fun insertPairCopyAt(array: Array<Any?>, pairIndex: Int, nodeIndex: Int, key: Any?, value: Any?): Array<Any?> {
        val newArray = array.copyOf(array.size + 1)
        // The slot at pairIndex is overwritten by this shift. [a, b, N, M] with nodeIndex 2 and
        // pairIndex 3 becomes [a, b, k, v, N], so M is gone.
        newArray.copyInto(newArray, pairIndex + 2, pairIndex + 1, array.size)
        newArray.copyInto(newArray, nodeIndex + 2, nodeIndex, pairIndex)
        newArray[nodeIndex] = key
        newArray[nodeIndex + 1] = value
        return newArray
    }
}
