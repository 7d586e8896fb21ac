/*
 * Drives the ImageDiffDemo window from a JVM of its own. It starts the demo and waits about 10
 * seconds at most for the visible frame titled "Image Diff Demo". It enters args[0] and args[1]
 * into the first two text fields found and fires their actions. It then polls for about 30
 * seconds, each time selecting the last child of the tree root and counting pure blue pixels
 * painted by the first SimpleImagePanel. The JVM exits with 0 when blue appears and with 1 through
 * fail otherwise, and ImageDiffDemoTest checks that exit code. Every access to the components runs
 * inside SwingUtilities.invokeAndWait.
 */
package de.dorrevia.mtext.imagediff.demo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Runs in a JVM of its own on an X display (see ImageDiffDemoTest): starts the demo as its main
 * does, enters the expected and actual image files as a user would, selects the RESULT stage and
 * exits with 0 once the image panel shows the blue markers of a diff image, else with 1.
 */
public final class ImageDiffDemoDriver {

    public static void main(String[] args) throws Exception {
        ImageDiffDemo.main(new String[0]);
        JFrame frame = null;
        // At most 100 rounds of 100 ms, which is about 10 seconds. The loop stops after the round
        // that finds the frame, so it still sleeps once.
        for (int i = 0; i < 100 && frame == null; i++) {
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && "Image Diff Demo".equals(f.getTitle()) && f.isShowing())
                    frame = (JFrame) f;
            Thread.sleep(100);
        }
        // fail exits the JVM, so the code below never runs with frame null.
        if (frame == null)
            fail("no window \"Image Diff Demo\"");
        // frame is reassigned in the loop and so can't be captured by the lambdas; this copy is
        // effectively final.
        JFrame demo = frame;

        // invokeAndWait runs the block on the event dispatch thread and returns only after it has
        // finished.
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = find(demo, JTextField.class);
            for (int i = 0; i < 2; i++) {
                // The fields are taken in the depth-first order of find; the test passes the
                // expected image first and the actual image second.
                fields.get(i).setText(args[i]);
                // postActionEvent notifies the field's action listeners as pressing Enter would.
                fields.get(i).postActionEvent();
            }
        });
        // At most 300 rounds of 100 ms, which is about 30 seconds, because the diff can appear
        // some time after the paths are entered.
        for (int i = 0; i < 300; i++) {
            AtomicInteger blue = new AtomicInteger();
            SwingUtilities.invokeAndWait(() -> {
                JTree tree = find(demo, JTree.class).get(0);
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                // The last child of the root is taken as the RESULT stage and is selected again in
                // every round.
                DefaultMutableTreeNode result = (DefaultMutableTreeNode) root.getLastChild();
                tree.setSelectionPath(new TreePath(result.getPath()));
                // The pixels are counted inside the same event-thread block as the selection; the
                // AtomicInteger carries the count out of the lambda.
                blue.set(countBlue(find(demo, SimpleImagePanel.class).get(0)));
            });
            if (blue.get() > 0) {
                System.out.println("diff shown, " + blue.get() + " marker pixels");
                // System.exit ends the JVM even though Swing's threads are still running.
                System.exit(0);
            }
            Thread.sleep(100);
        }
        fail("the RESULT stage shows no diff image");
    }

    private static int countBlue(Component panel) {
        // Paints the panel at its current size into an image outside the screen. A panel of width
        // or height 0 would make the BufferedImage constructor throw.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0x0000FF)
                    count++;
        return count;
    }

    /**
     * Collects matches depth-first, recursing into every child container, so nested Swing
     * components are found in the order they are laid out.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                result.add(type.cast(c));
            if (c instanceof Container)
                result.addAll(find((Container) c, type));
        }
        return result;
    }

    /**
     * The message goes to standard output, which the test redirects to out.txt and shows when the
     * exit value isn't 0.
     */
    private static void fail(String message) {
        System.out.println(message);
        System.exit(1);
    }
}
