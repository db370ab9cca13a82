/*
 * Parses a class file with ASM and sorts it into a TypeSort, first from its access flags and then,
 * for plain classes only, by a second pass over the declarations that looks for the singleton
 * pattern. Any read or parse failure yields null rather than an exception.
 */
package app.catalogue

import com.altatix.highlighter.TypeSort
import java.io.IOException
import java.io.InputStream
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ACC_ANNOTATION
import org.objectweb.asm.Opcodes.ACC_ENUM
import org.objectweb.asm.Opcodes.ACC_FINAL
import org.objectweb.asm.Opcodes.ACC_INTERFACE
import org.objectweb.asm.Opcodes.ACC_PRIVATE
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_STATIC
import org.objectweb.asm.Opcodes.ASM9

object ClassSortDetector {
    /**
     * Runtime exceptions are caught as well as IOException, so any parse failure inside
     * ClassReader also returns null.
     */
    fun sortOf(input: InputStream): TypeSort? = try {
        val reader = ClassReader(input)
        val base = sortOfAccess(reader.access)
        // The declaration scan runs only when the flags alone gave PLAIN, so interfaces and enums
        // never pay for the second pass.
        if (base == TypeSort.PLAIN && isSingletonObject(reader)) TypeSort.OBJECT else base
    } catch (e: IOException) {
        null
    } catch (e: RuntimeException) {
        null
    }

    fun sortOfAccess(access: Int): TypeSort = when {
        // Annotation types also carry ACC_INTERFACE, so this check must come first or annotations
        // would be sorted as INTERFACE.
        access and ACC_ANNOTATION != 0 -> TypeSort.PLAIN
        access and ACC_INTERFACE != 0 -> TypeSort.INTERFACE
        access and ACC_ENUM != 0 -> TypeSort.ENUM
        else -> TypeSort.PLAIN
    }

    /**
     * A final class counts as a singleton when every constructor is private and it either
     * carries Kotlin metadata of kind 1 with a public static final INSTANCE field of its own type,
     * or its name ends in '$' and it has a public static final MODULE$ field of its own type.
     */
    private fun isSingletonObject(reader: ClassReader): Boolean {
        if (reader.access and ACC_ANNOTATION != 0) return false
        if (reader.access and ACC_FINAL == 0) return false
        // Field types are compared as descriptors, so a class named a/B becomes "La/B;".
        val selfDescriptor = "L${reader.className};"
        val endsWithDollar = reader.className.endsWith("$")
        var metadataKindOne = false
        var hasInstanceField = false
        var hasModuleField = false
        var hasNonPrivateCtor = false

        reader.accept(object : ClassVisitor(ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                // Only runtime-visible annotations are inspected, and only kotlin.Metadata gets a
                // visitor.
                if (!visible || descriptor != "Lkotlin/Metadata;") return null
                return object : AnnotationVisitor(ASM9) {
                    override fun visit(name: String?, value: Any?) {
                        // The value arrives boxed, so this equality holds only for an integer 1.
                        if (name == "k" && value == 1) metadataKindOne = true
                    }
                }
            }

            override fun visitField(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                value: Any?,
            ): FieldVisitor? {
                // Masking with INSTANCE_FLAGS and comparing to it requires all three flags to be
                // set at once.
                if (descriptor == selfDescriptor && access and INSTANCE_FLAGS == INSTANCE_FLAGS) {
                    if (name == "INSTANCE") hasInstanceField = true
                    if (endsWithDollar && name == "MODULE\$") hasModuleField = true
                }
                return null
            }

            override fun visitMethod(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                exceptions: Array<String>?,
            ): MethodVisitor? {
                // Package-private and protected constructors count as non-private here, as do
                // public ones.
                if (name == "<init>" && access and ACC_PRIVATE == 0) hasNonPrivateCtor = true
                return null
            }
        }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)

        if (hasNonPrivateCtor) return false
        return (metadataKindOne && hasInstanceField) || hasModuleField
    }

    private const val INSTANCE_FLAGS = ACC_PUBLIC or ACC_FINAL or ACC_STATIC
}
