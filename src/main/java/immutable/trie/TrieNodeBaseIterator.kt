/*
 * Base for walking one trie node's buffer, where the first dataSize slots hold key/value pairs and
 * the slots after them hold child nodes. An index moves over the pairs two slots at a time and
 * over the nodes one slot at a time. reset or setState points the iterator at a new buffer.
 */
package immutable.trie

internal abstract class TrieNodeBaseIterator<K, V> : Iterator<Any> {
    /**
     * Starts on the empty node's buffer, so the iterator is valid before reset is called.
     */
    protected var buffer: Array<Any?> = TrieNode.EMPTY.buffer
        private set
    protected var index: Int = 0
    private var dataSize = 0

    fun currentElement(): Any? {
        assert(hasNextEntry())
        return buffer[index]
    }

    fun currentNode(): TrieNode<K, V> {
        assert(hasNextNode())
        return buffer[index] as TrieNode<K, V>
    }

    fun hasNextEntry(): Boolean {
        return index < dataSize
    }

    fun hasNextNode(): Boolean {
        assert(index >= dataSize)
        return index < buffer.size
    }

    override fun hasNext(): Boolean {
        // Only pairs count as remaining elements; child nodes are left for subclasses to walk.
        return hasNextEntry()
    }

    fun skipPair() {
        assert(hasNextEntry())
        index += 2
    }

    fun moveNext() {
        assert(hasNextNode())
        ++index
    }

    fun reset(buffer: Array<Any?>, dataSize: Int) {
        setState(buffer, dataSize, 0)
    }

    fun setState(buffer: Array<Any?>, dataSize: Int, index: Int) {
        this.buffer = buffer
        this.dataSize = dataSize
        this.index = index
    }
}
