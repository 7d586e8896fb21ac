/*
 * Callbacks for a device being resized, moved, shown or hidden.
 */
package de.dorrevia.mtext.editor.device;

public interface ScreenDeviceListener {
	void deviceResized(Device device);
	void deviceMoved(Device device);
	void deviceShown(Device device);
	void deviceHidden(Device device);
}
