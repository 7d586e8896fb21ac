package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.view.Scrollbar;

/**
 * Base implementation of a ruler.
 */
abstract class AbstractRuler {
    final protected Device mReferenceDevice;
    protected int mScrollPosition;
    private boolean mEnabled;

    /**
     * Creates an instance of this class.
     * 
     * @param referenceDevice The {@link Device} object to use as reference.
     */
    public AbstractRuler(Device referenceDevice) {
        mReferenceDevice = referenceDevice;
    }

    /**
     * Returns the x-shift (in twips) that may be caused by a selected printer.
     *
     * @return The shift.
     */
    int getShiftX() {
        return mReferenceDevice.getLeftShiftTwips();
    }

    /**
     * Converts from twips to device unit.
     * 
     * @param x coordinate in twips.
     * @return x-coordinate in device unit.
     */
    protected int twipsToDeviceX(int x) {
        return mReferenceDevice.twipsToDeviceXDifInt(x - mScrollPosition + getShiftX());
    }

    /**
     * Converts from twips to device coordinates. This method converts a "physical" difference and does not
     * convert according to a specific resolution, so the factor has to be calculated differently for a screen
     * device and a printer.
     * 
     * @param y The y-coordinate in twips.
     * @return The coordinate in device units.
     */
    int twipsToDeviceYDif(int y) {
        return mReferenceDevice.twipsToDeviceYDifInt(y);
    }

    /**
     * Converts from twips to device coordinates. This method converts a "physical" difference and does not
     * convert according to a specific resolution, so the factor has to be calculated differently for a screen
     * device and a printer.
     *
     * @param x The x-coordinate in twips.
     * @return The coordinate in device units.
     */
    int twipsToDeviceXDif(int x) {
        return mReferenceDevice.twipsToDeviceXDifInt(x);
    }

    /**
     * Converts from twips to device unit.
     * 
     * @param y y-coordinate in twips.
     * @return y-coordinate in device unit.
     */
    protected int twipsToDeviceY(int y) {
        return mReferenceDevice.twipsToDeviceYDifInt(y);
    }

    /**
     * Converts from device to twips coordinates, taking the scroll position and the printer shift into account.
     *
     * @param x The x-coordinate of the device unit.
     * @return The coordinate in twips.
     */
    protected int deviceToTwipsX(int x) {
        return mReferenceDevice.deviceToTwipsXDif(x) + mScrollPosition - getShiftX();
    }

    /**
     * Converts from device to twips coordinates. This method converts a "physical" difference and does not convert
     * according to a specific resolution, so the factor has to be calculated differently for a screen device and a
     * printer.
     *
     * @param y The y-coordinate of the device.
     * @return The y-coordinate in twips.
     */
    protected int deviceToTwipsY(int y) {
        return mReferenceDevice.deviceToTwipsYDif(y);
    }

    /**
     * Converts from device to twips coordinates. This method converts a "physical" difference and does not convert
     * according to a specific resolution, so the factor has to be calculated differently for a screen device and a
     * printer.
     *
     * @param x The x-difference of the device unit.
     * @return The difference in twips.
     */
    protected int deviceToTwipsXDif(int x) {
        return mReferenceDevice.deviceToTwipsXDif(x);
    }

    /**
     * Converts from device to twips coordinates. This method converts a "physical" difference and does not convert
     * according to a specific resolution, so the factor has to be calculated differently for a screen device and a
     * printer.
     *
     * @param y The y-difference of the device unit.
     * @return The difference in twips.
     */
    protected int deviceToTwipsYDif(int y) {
        return mReferenceDevice.deviceToTwipsYDif(y);
    }

    abstract void repaint();

    public void moveTo(Scrollbar.Orientation direction, int position) {
        mScrollPosition = position;
        repaint();
    }

    protected boolean isEnabled() {
        return mEnabled;
    }

    protected void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

}
