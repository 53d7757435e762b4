/*
 * Builds a reflection runtime module for one class loader. create() passes that loader, a wrapper
 * of the loader that loaded Unit, JavaSourceFactory and a descriptive name into e_2.b.a. It then
 * keeps two parts of the result as components and resolverData.
 */
package runtime.reflect

import kotlin.reflect.jvm.internal.impl.descriptors.B_2
import kotlin.reflect.jvm.internal.impl.load.kotlin.e_2
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.h_2
import runtime.reflect.a_2
import runtime.reflect.d_2
import runtime.reflect.g_2
import runtime.reflect.j_2

/**
 * The constructor is private, so instances come only from create().
 */
internal class RuntimeModule private constructor(
    val components: h_2,
    val resolverData: a_2
) {
    /**
     * Read from components on every access, not stored.
     */
    val builtIns: B_2
        get() = components.p()

    companion object {
        fun create(classLoader: ClassLoader): RuntimeModule {
            val kotlinClassLoader = g_2(classLoader)

            val moduleData = e_2.b.a(
                kotlinClassLoader,
                g_2(Unit::class.java.classLoader),
                d_2(classLoader),
                "runtime module for $classLoader",
                j_2.b,
                JavaSourceFactory
            )
            val deserialization = moduleData.a().a()
            val jvmResolver = moduleData.b()

            return RuntimeModule(deserialization, a_2(jvmResolver, kotlinClassLoader))
        }
    }
}
