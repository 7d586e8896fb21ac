package com.teamdev.jxbrowser.engine;

/**
 * Stand-in for the JxBrowser rendering modes, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the mode the workbench names; the stand-in engine renders nothing.
 */
public enum RenderingMode {
    HARDWARE_ACCELERATED
}
