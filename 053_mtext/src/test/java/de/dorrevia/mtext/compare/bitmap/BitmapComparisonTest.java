/*
 * Runs PNG page images through ComparisonServiceImpl to check that identical pages compare equal
 * and that a changed page is reported by its index. It also runs a single ImageCompareRunnable on
 * a descriptor without data and checks that the failure reaches the WorkersRegister instead of
 * being thrown. page draws and writes the test images.
 */
package de.dorrevia.mtext.compare.bitmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.compare.api.ComparisonRequest;
import de.dorrevia.mtext.compare.api.ComparisonResult;
import de.dorrevia.mtext.compare.api.ComparisonService;
import de.dorrevia.mtext.compare.api.FileComparisonSource;
import de.dorrevia.mtext.compare.impl.ComparisonServiceImpl;
import de.dorrevia.mtext.imagediff.ImageDiff;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BitmapComparisonTest {

    /**
     * Draws a white 200 by 100 page with a black 40 by 20 block at (10,10), and with withBlock a
     * second 50 by 30 block at (120,50). It writes the page as PNG and returns the absolute path,
     * so the file source doesn't depend on the working directory.
     */
    private static String page(Path dir, String name, boolean withBlock) throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.BLACK);
        g.fillRect(10, 10, 40, 20);
        if (withBlock) {
            g.fillRect(120, 50, 50, 30);
        }
        g.dispose();
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    @Test
    void theServiceComparesPngPagesThroughTheRegisteredBitmapComparator(@TempDir Path dir) throws Exception {
        // A new service for each test, built with its default comparators.
        ComparisonService service = new ComparisonServiceImpl();
        String reference = page(dir, "reference.png", false);

        // The candidate page goes first in the request and the shared reference second.
        ComparisonResult same = service.compare(new ComparisonRequest(
                new FileComparisonSource(page(dir, "same.png", false)), new FileComparisonSource(reference)));
        // Both images are drawn the same way, so no difference may be found.
        assertFalse(same.isDifferent());

        ComparisonResult changed = service.compare(new ComparisonRequest(
                new FileComparisonSource(page(dir, "changed.png", true)), new FileComparisonSource(reference)));
        assertTrue(changed.isDifferent());
        // Each source is one image, so only page 0 can differ, and it does.
        assertEquals(List.of(0), changed.getDifferentPagesIndicies());
    }

    @Test
    void aPageWhoseComparisonFailsIsReportedToTheWorkers() {
        // The register records whether any worker hit an exception.
        BitmapPPComparator.WorkersRegister workers = new BitmapPPComparator.WorkersRegister();
        // The descriptor holds nulls, so the comparison inside run fails. run must return normally
        // and report the failure to workers.
        new ImageCompareRunnable(new PageDescriptor(null, null, null, null, true, true, 0),
                new LinkedBlockingQueue<>(), new ImageDiff.ImageDiffConfig(), null, workers).run();
        assertTrue(workers.wasException());
    }
}
