/*
 * Carries the ELF and project paths entered in the startup dialog; the project path may be empty.
 */
package com.elbetec.javr;

public class StartupResult {
    public final String elfPath;
    public final String projectPath;

    public StartupResult(String elfPath, String projectPath) {
        this.elfPath = elfPath;
        this.projectPath = projectPath;
    }
}
