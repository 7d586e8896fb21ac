package com.teamdev.jxbrowser.navigation.event;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a page and
 * its content have finished loading in the stand-in's SWT browser. The workbench calls no member.
 */
public final class FrameLoadFinished {
}
