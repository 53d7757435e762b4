package immutable.trie

/**
 * Trie node as the iterator and array helpers use it: its buffer and the shared empty node.
 */
internal class TrieNode<K, V>(val buffer: Array<Any?>) {
    companion object {
        val EMPTY = TrieNode<Nothing, Nothing>(arrayOf())
    }
}
