package de.dorrevia.mtext.format.intermediate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Unit conversion of the device that draws box lines through an intermediate-format painter.
 */
class IFPainterDeviceTest {

    @Test
    void verticalDeviceDistanceConvertsBackToTheSameTwips() {
        IFPainterDevice device = new IFPainterDevice(null);

        assertEquals(12000, device.deviceToTwipsYDif(device.twipsToDeviceYDif(12000)));
    }
}
