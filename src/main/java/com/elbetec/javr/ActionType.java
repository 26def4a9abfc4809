/*
 * Enumerates the eleven kinds of user action, from opening a project to exit and settings.
 */
package com.elbetec.javr;

public enum ActionType {
    OpenProject,
    SaveProject,
    SaveAs,
    OpenELF,
    RunSim,
    ResetSim,
    PauseLog,
    ClearLog,
    LaunchDebuger,
    Exit,
    Settings
}
