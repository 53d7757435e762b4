package app.metadata

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion as NumericVersion
import java.io.DataInputStream
import java.io.InputStream

class MetadataVersion
/**
 * Creates a version from its numeric components.
 */
(vararg numbers: Int) : NumericVersion(*numbers) {

    /**
     * Checks whether this version is compatible with [latest].
     */
    fun isCompatible(): Boolean {
        // Compatibility is always judged against latest, here 1.0.7.
        return this.isCompatibleTo(latest)
    }

    companion object {

        @JvmField
        val latest = MetadataVersion(1, 0, 7)

        @JvmField
        val empty = MetadataVersion()

        /**
         * Reads big-endian ints; a count of zero or less reads no components and yields an empty
         * version.
         */
        fun read(stream: InputStream): MetadataVersion {
            val input = DataInputStream(stream)
            // A component count followed by that many components
            val array = (1..input.readInt()).map { input.readInt() }.toIntArray()
            return MetadataVersion(*array)
        }
    }
}
