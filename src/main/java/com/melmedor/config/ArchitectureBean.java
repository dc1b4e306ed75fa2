package com.melmedor.config;

/**
 * The processor architecture a generated executable is made for, e.g. "x86_64", "arm64" or
 * "universal" for both.
 */
public class ArchitectureBean {
    private final String architecture;

    public ArchitectureBean(String architecture) {
        this.architecture = architecture;
    }

    public String getArchitecture() {
        return architecture;
    }
}
