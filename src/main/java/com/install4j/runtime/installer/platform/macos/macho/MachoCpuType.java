package com.install4j.runtime.installer.platform.macos.macho;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CPU types of Mach-O slices; the names in lower case are the architecture names.
 */
public enum MachoCpuType {
    X86_64(0x01000007),
    ARM64(0x0100000c);

    private final int intValue;

    MachoCpuType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * The type for a cputype header value, or null if it is none of these.
     */
    public static MachoCpuType fromInt(int value) {
        for (MachoCpuType type : values()) {
            if (type.intValue == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * The known CPU types of a thin or fat Mach-O file; empty if the file is missing, no Mach-O
     * file or has only other CPU types.
     */
    public static List<MachoCpuType> getCpuTypes(File file) throws IOException {
        List<MachoCpuType> result = new ArrayList<>();
        if (file.isFile()) {
            for (int value : FatMachoFile.readCpuTypes(file.toPath())) {
                MachoCpuType type = fromInt(value);
                if (type != null && !result.contains(type)) {
                    result.add(type);
                }
            }
        }
        return result;
    }
}
