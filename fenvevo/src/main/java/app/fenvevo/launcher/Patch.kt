package app.fenvevo.launcher

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Rewrites net.minecraft.server.MinecraftServer so that every server it constructs is handed to
 * [Hook] the moment its constructor returns.
 */
object Patch {

    const val TARGET = "net/minecraft/server/MinecraftServer"

    private val HOOK = Hook::class.java.name.replace('.', '/')

    /** The rewritten class and one line for each place it was hooked. */
    class Instrumented(val bytes: ByteArray, val hooks: List<String>)

    /** Throws, with the reason, when [original] is not a server class that can be hooked. */
    fun instrument(original: ByteArray): Instrumented {
        val reader = ClassReader(original)
        if (reader.className != TARGET) error("${reader.className} is not $TARGET")

        val hooks = ArrayList<String>()
        // COMPUTE_MAXS only: the two added instructions change no frame, so no class is loaded.
        val writer = ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
        reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
            override fun visitMethod(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                exceptions: Array<String>?,
            ): MethodVisitor {
                val next = super.visitMethod(access, name, descriptor, signature, exceptions)
                if (name != "<init>") return next
                hooks += "${TARGET.replace('/', '.')}.<init>$descriptor"
                return object : MethodVisitor(Opcodes.ASM9, next) {
                    override fun visitInsn(opcode: Int) {
                        // A constructor that calls another one reaches the hook twice; the same
                        // server is handed over again, which changes nothing.
                        if (opcode == Opcodes.RETURN) {
                            super.visitVarInsn(Opcodes.ALOAD, 0)
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "constructed", "(Ljava/lang/Object;)V", false)
                        }
                        super.visitInsn(opcode)
                    }
                }
            }
        }, 0)

        if (hooks.isEmpty()) error("$TARGET has no constructor to hook")
        return Instrumented(writer.toByteArray(), hooks)
    }
}
