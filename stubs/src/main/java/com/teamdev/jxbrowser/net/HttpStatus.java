package com.teamdev.jxbrowser.net;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the
 * status of an HTTP response. Only the status the workbench names.
 */
public enum HttpStatus {
    OK
}
