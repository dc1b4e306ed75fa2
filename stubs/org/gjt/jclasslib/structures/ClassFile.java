// A small stand-in for org.gjt.jclasslib.structures.ClassFile (jclasslib), written from its callers.
// The class is read with ASM; only the Module attribute and named constant pool entries are
// available.
package org.gjt.jclasslib.structures;

import org.gjt.jclasslib.structures.attributes.ModuleAttribute;
import org.objectweb.asm.ClassReader;

/**
 * A parsed class file.
 */
public class ClassFile {
    private static final int CONSTANT_CLASS = 7;
    private static final int CONSTANT_STRING = 8;
    private static final int CONSTANT_MODULE = 19;
    private static final int CONSTANT_PACKAGE = 20;

    private final ClassReader reader;
    private final ModuleAttribute moduleAttribute;

    public ClassFile(ClassReader reader, ModuleAttribute moduleAttribute) {
        this.reader = reader;
        this.moduleAttribute = moduleAttribute;
    }

    /**
     * The attribute of the given type, or null if the class has none. Only the Module attribute
     * is read.
     */
    public <T> T findAttribute(Class<T> attributeClass) {
        return attributeClass.isInstance(moduleAttribute) ? attributeClass.cast(moduleAttribute) : null;
    }

    /**
     * The name a class, string, module or package constant pool entry refers to.
     *
     * @throws InvalidByteCodeException if the index is out of range or the entry has another kind
     */
    public String getConstantPoolEntryName(int index) throws InvalidByteCodeException {
        if (index <= 0 || index >= reader.getItemCount() || reader.getItem(index) == 0) {
            throw new InvalidByteCodeException("invalid constant pool index " + index);
        }
        int offset = reader.getItem(index);
        int tag = reader.readByte(offset - 1);
        if (tag != CONSTANT_CLASS && tag != CONSTANT_STRING && tag != CONSTANT_MODULE && tag != CONSTANT_PACKAGE) {
            throw new InvalidByteCodeException("constant pool entry " + index + " has no name (tag " + tag + ")");
        }
        return reader.readUTF8(offset, new char[reader.getMaxStringLength()]);
    }
}
