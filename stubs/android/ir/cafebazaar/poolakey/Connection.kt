// Stand-in for the Poolakey billing library's Connection (the store app can't be had here):
// a() is the renamed disconnect.
package ir.cafebazaar.poolakey

interface Connection {
    /** Disconnects. */
    fun a()
}
