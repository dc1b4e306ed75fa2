// A small stand-in for org.gjt.jclasslib.io.ClassFileReader (jclasslib), written from its callers.
// It hands the parsing on to ASM.
package org.gjt.jclasslib.io;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.ModuleAttribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads class files.
 */
public final class ClassFileReader {
    private static final int CONSTANT_MODULE = 19;

    private ClassFileReader() {
    }

    /**
     * Reads a class file from the stream, which is read to its end but not closed.
     */
    public static ClassFile readFromInputStream(InputStream in) throws InvalidByteCodeException, IOException {
        byte[] bytes = in.readAllBytes();
        ClassReader reader;
        List<String> requiredModules = new ArrayList<>();
        boolean[] isModule = new boolean[1];
        try {
            reader = new ClassReader(bytes);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public ModuleVisitor visitModule(String name, int access, String version) {
                    isModule[0] = true;
                    return new ModuleVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitRequire(String module, int access, String version) {
                            requiredModules.add(module);
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (RuntimeException e) {
            // ASM reports malformed class files with unchecked exceptions.
            throw new InvalidByteCodeException("invalid class file: " + e, e);
        }
        if (!isModule[0]) {
            return new ClassFile(reader, null);
        }
        // The requires entries refer to the constant pool like in the class file itself.
        ModuleAttribute.RequiresEntry[] entries = new ModuleAttribute.RequiresEntry[requiredModules.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new ModuleAttribute.RequiresEntry(findModuleEntry(reader, requiredModules.get(i)));
        }
        return new ClassFile(reader, new ModuleAttribute(entries));
    }

    /**
     * The constant pool index of the CONSTANT_Module entry with the module name, or 0.
     */
    private static int findModuleEntry(ClassReader reader, String moduleName) {
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            if (offset != 0 && reader.readByte(offset - 1) == CONSTANT_MODULE && moduleName.equals(reader.readUTF8(offset, buffer))) {
                return i;
            }
        }
        return 0;
    }
}
