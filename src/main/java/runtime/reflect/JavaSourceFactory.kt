/*
 * Supplies Kotlin reflection with source elements for Java declarations. Each ReflectJavaElement
 * is wrapped in a JavaSourceElement that reports no source file and hands back the element.
 * RuntimeModule passes this object when it builds its module data.
 */
package runtime.reflect

import kotlin.reflect.jvm.internal.impl.descriptors.SourceFile
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectJavaElement
import kotlin.reflect.jvm.internal.impl.load.java.sources.JavaSourceElement as SourceElement
import kotlin.reflect.jvm.internal.impl.load.java.sources.JavaSourceElementFactory
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement

object JavaSourceFactory : JavaSourceElementFactory {
    override fun source(javaElement: JavaElement): SourceElement {
        // The cast throws ClassCastException for any element that is not a ReflectJavaElement.
        return JavaSourceElement((javaElement as ReflectJavaElement))
    }

    class JavaSourceElement(private val javaElement: ReflectJavaElement) : SourceElement {
        override fun getContainingFile(): SourceFile {
            // The file is NO_SOURCE_FILE for every wrapped element.
            return SourceFile.NO_SOURCE_FILE
        }

        override fun getJavaElement(): ReflectJavaElement {
            return javaElement
        }

        override fun toString(): String {
            // The text is the wrapper's class name, a colon and the element's own toString().
            return this::class.java.name + ": " + javaElement
        }
    }
}
