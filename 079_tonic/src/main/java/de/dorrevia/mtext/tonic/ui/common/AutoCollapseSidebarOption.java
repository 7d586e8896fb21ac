/*
 * Lists the sidebar choices for auto-collapse: left, right or both.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum AutoCollapseSidebarOption {
    LEFT, RIGHT, BOTH
}
