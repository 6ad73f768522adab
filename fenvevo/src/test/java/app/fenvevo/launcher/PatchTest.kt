/*
 * Checks that Patch.instrument hooks every constructor of the MinecraftServer class, early returns
 * included. It also checks that GameClassLoader still loads that class, unhooked, when
 * instrumenting it throws. server builds the class with ASM, and load puts it in a jar and loads
 * it through GameClassLoader with a given instrument function. Each test then compares
 * Hook.server() with the instance it just made.
 */
package app.fenvevo.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class PatchTest {

    @TempDir
    lateinit var dir: File

    /**
     * A small MinecraftServer: `MinecraftServer()` calls `this(0)`, and `MinecraftServer(int)`
     * returns early when given a negative number, so one constructor has two returns.
     */
    private fun server(name: String = Patch.TARGET): ByteArray {
        // COMPUTE_FRAMES has ASM work out frames and stack sizes, which is why each visitMaxs is
        // given zeros.
        val cw = ClassWriter(ClassWriter.COMPUTE_FRAMES)
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null)
        cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null).apply {
            visitCode()
            visitVarInsn(Opcodes.ALOAD, 0)
            visitInsn(Opcodes.ICONST_0)
            visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", "(I)V", false)
            visitInsn(Opcodes.RETURN)
            visitMaxs(0, 0)
            visitEnd()
        }
        cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(I)V", null, null).apply {
            visitCode()
            visitVarInsn(Opcodes.ALOAD, 0)
            visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false)
            val end = org.objectweb.asm.Label()
            visitVarInsn(Opcodes.ILOAD, 1)
            // IFGE jumps to end when the argument is zero or more. A negative argument such as -1
            // takes the first RETURN, which gives this constructor two exits to hook.
            visitJumpInsn(Opcodes.IFGE, end)
            visitInsn(Opcodes.RETURN)
            visitLabel(end)
            visitInsn(Opcodes.RETURN)
            visitMaxs(0, 0)
            visitEnd()
        }
        cw.visitEnd()
        return cw.toByteArray()
    }

    private fun load(instrument: (ByteArray) -> ByteArray): Class<*> {
        val jar = File(dir, "server.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            out.putNextEntry(JarEntry("${Patch.TARGET}.class"))
            out.write(server())
        }
        val loader = GameClassLoader(
            jars = arrayOf(jar.toURI().toURL()),
            parent = PatchTest::class.java.classLoader,
            instrument = instrument,
        )
        return loader.loadClass("net.minecraft.server.MinecraftServer")
    }

    @Test
    fun `every constructed server reaches the hook`() {
        val hooks = ArrayList<String>()
        // Records the hooks Patch reports for the class, in its order, and hands the rewritten
        // bytes to the loader.
        val type = load { original -> Patch.instrument(original).also { hooks += it.hooks }.bytes }
        assertEquals(
            listOf("net.minecraft.server.MinecraftServer.<init>()V", "net.minecraft.server.MinecraftServer.<init>(I)V"),
            hooks,
        )

        val first = type.getConstructor().newInstance()
        assertSame(first, Hook.server())
        // The early return is hooked too.
        val second = type.getConstructor(Int::class.javaPrimitiveType).newInstance(-1)
        assertSame(second, Hook.server())
    }

    @Test
    fun `a server that cannot be hooked still loads, unhooked`() {
        // A class that is not the target is refused with an IllegalStateException that names the
        // target.
        val error = assertThrows<IllegalStateException> { Patch.instrument(server("net/minecraft/server/Other")) }
        assertTrue(error.message!!.contains("is not net/minecraft/server/MinecraftServer"), error.message)

        // An instrument that always throws; the class must still load and construct, and the hook
        // must not receive it.
        val type = load { error("cannot hook this one") }
        val server = type.getConstructor().newInstance()
        assertNotSame(server, Hook.server())
    }
}
