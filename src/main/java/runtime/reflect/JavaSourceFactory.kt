package runtime.reflect

import kotlin.reflect.jvm.internal.impl.descriptors.T_2
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.n_2

object JavaSourceFactory : v7.b_2 {
    override fun a(javaElement: w7.l_2): v7.a_2 {
        // The cast throws ClassCastException for any element that is not an n_2.
        return JavaSourceElement((javaElement as n_2))
    }

    class JavaSourceElement(private val javaElement: n_2) : v7.a_2 {
        override fun b(): T_2 {
            return T_2.a
        }

        /**
         * Returns the exact instance passed to the constructor.
         */
        override fun c(): n_2 {
            return javaElement
        }

        override fun toString(): String {
            return this::class.java.name + ": " + javaElement
        }
    }
}
