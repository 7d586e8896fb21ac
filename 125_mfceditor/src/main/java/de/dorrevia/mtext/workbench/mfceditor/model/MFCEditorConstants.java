/*
 * Limits and the device-default offset value used when editing finishing operations.
 */
package de.dorrevia.mtext.workbench.mfceditor.model;

public final class MFCEditorConstants
{
	public static final int MAXIMUM_OPERATION_OFFSET = 32767;
	public static final int MAXIMUM_OPERATION_COUNT = 122;
	public static final int DEVICE_DEFAULT_OFFSET = 65535;
}
