package com.teamdev.jxbrowser.js;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the level
 * of a message a page writes to its console. console.debug gives LEVEL_VERBOSE, console.log and
 * console.info LEVEL_INFO, console.warn LEVEL_WARNING and console.error LEVEL_ERROR.
 */
public enum ConsoleMessageLevel {
    LEVEL_VERBOSE,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR
}
