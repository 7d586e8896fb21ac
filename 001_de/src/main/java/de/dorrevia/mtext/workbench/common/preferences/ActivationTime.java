/*
 * Two-valued setting for activation time: MANUAL or AUTO.
 */
package de.dorrevia.mtext.workbench.common.preferences;

public enum ActivationTime {
    
    MANUAL,
    
    AUTO

}
