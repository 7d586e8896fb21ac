/*
 * Runs a Swing window where the user picks an expected and an actual image, adjusts thresholds and
 * flags, and views any intermediate stage of an ImageDiff calculation chosen from a tree. Every
 * slider or checkbox change, and every image load, calls fireRecalculate, which queues one
 * TaskRecalculate on a single background thread. The task reads the current settings on the event
 * thread, runs ImageDiff.calculate with debug output enabled, stores the debug info in a volatile
 * field and asks the event thread to redraw. updateImagePanel maps the selected stage to either a
 * loaded input image or a matrix from that debug info, converted to a BufferedImage.
 */
package de.dorrevia.mtext.imagediff.demo;

import de.dorrevia.mtext.imagediff.ImageDiff;
import de.dorrevia.mtext.imagediff.internal.ByteMatrix;
import de.dorrevia.mtext.imagediff.internal.IntMatrix;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <code>ImageDiffDemo</code> demonstrates the usage of {@link ImageDiff} in a GUI that visualizes
 * the differences as the settings are changed.
 *
 * <p>Specifically</p>, an user can <ol>
 *     <li>specify the expected and actual images,</li>
 *     <li>update the settings (e.g. translation threshold, color difference threshold), and</li>
 *     <li>step through the algorithm's stages to see the results.</li>
 * </ol>
 */
@SuppressFBWarnings("SECPTI")
public class ImageDiffDemo {

    /**
     * Value of one slider position for the translation threshold; makeSlider and makeDiffConfig
     * both use it, so the labels and the value sent to ImageDiff stay in agreement (position 25
     * means 2.5).
     */
    private static final double TRANSLATION_THRESHOLD_SLIDER_STEP = 0.1;

    private JFrame mFrame;
    private JTextField mExpectedTextField;
    private JButton mBrowseExpectedButton;
    private JTextField mActualTextField;
    private JButton mBrowseActualButton;
    private JSlider mTranslationThresholdSlider;
    private JSlider mColorDifferenceThresholdSlider;
    private JCheckBox mMotionDiffCheckbox;
    private JCheckBox mColorDiffCheckbox;
    private SimpleImagePanel mImagePanel;
    private JTree mStageTree;

    private FileDialog mFileDialog;


    /**
     * One worker thread runs recalculations in submission order, so two calculations never overlap
     * or write mDebugInfo out of order.
     */
    private ExecutorService mBackgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set on the event thread when a task is queued and cleared by that task as soon as it starts,
     * so several quick UI changes share one pending task, while a change made during a calculation
     * still queues a fresh run.
     */
    private boolean mIsRecalculationSubmitted = false;

    /**
     * Holds the loaded images keyed by INPUT_EXPECTED or INPUT_ACTUAL; the event thread writes it
     * and the worker reads it, hence the synchronized wrapper.
     */
    private Map<ImageDiffStage, BufferedImage> mInputImages = Collections.synchronizedMap(new HashMap<>());
    /**
     * Stage shown in the image panel, or null when a group node of the tree is selected; it is
     * read and written only on the event thread.
     */
    private ImageDiffStage mCurrentStage = ImageDiffStage.INPUT_EXPECTED;
    /**
     * Written by the worker and read on the event thread; null until both inputs exist and a
     * calculation succeeds.
     */
    private volatile ImageDiff.ImageDiffDebugInfo mDebugInfo = null;


    public ImageDiffDemo() {
        // Order matters: makeUI creates the frame and widgets, makeAuxComponents needs mFrame as
        // the dialog owner, and addUIBehavior attaches listeners to the widgets created before it.
        makeUI();
        makeAuxComponents();
        addUIBehavior();

        mFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                try {
                    // Interrupts a running calculation and waits up to 30 seconds for the worker
                    // to end; an interrupt during that wait is passed on by restoring the thread's
                    // flag.
                    mBackgroundExecutor.shutdownNow();
                    mBackgroundExecutor.awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    private void run() {
        // Queues a first calculation before showing the window; with no images loaded it only
        // clears mDebugInfo and redraws an empty panel.
        fireRecalculate();
        mFrame.setVisible(true);
    }

    private void makeUI() {
        // Enable system look
        try {
            // Set before any component is created, so each widget picks up the platform look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            throw new IllegalStateException("System look and feel cannot be set.");
        }

        mFrame = new JFrame("Image Diff Demo");
        // pack runs before any content is added, so the frame takes this preferred size of 1024 by
        // 768 rather than one derived from its children; null for setLocationRelativeTo centres it
        // on screen.
        mFrame.setPreferredSize(new Dimension(1024, 768));
        mFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mFrame.pack();
        mFrame.setLocationRelativeTo(null);

        JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        Insets defaultInsets = new Insets(1, 4, 1, 4);

        // File panel
        JPanel filePanel = new JPanel();
        filePanel.setBorder(BorderFactory.createTitledBorder("Input images"));
        filePanel.setPreferredSize(new Dimension(400, 0));
        filePanel.setLayout(new GridBagLayout());
        filePanel.add(new JLabel("Expected"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, defaultInsets, 0, 0));
        mExpectedTextField = new JTextField("", 40);
        // Only the text-field column has a horizontal weight, so extra width goes to the path
        // fields and not to the labels or browse buttons.
        filePanel.add(mExpectedTextField, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, defaultInsets, 0, 0));
        mBrowseExpectedButton = new JButton("...");
        filePanel.add(mBrowseExpectedButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, defaultInsets, 0, 0));

        filePanel.add(new JLabel("Actual"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, defaultInsets, 0, 0));
        mActualTextField = new JTextField("", 40);
        filePanel.add(mActualTextField, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, defaultInsets, 0, 0));
        mBrowseActualButton = new JButton("...");
        filePanel.add(mBrowseActualButton, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, defaultInsets, 0, 0));

        // Translation threshold panel
        JPanel translationThresholdPanel = new JPanel();
        translationThresholdPanel.setBorder(BorderFactory.createTitledBorder("Translation threshold"));
        translationThresholdPanel.setPreferredSize(new Dimension(400, 0));
        translationThresholdPanel.setLayout(new BorderLayout());
        // Gives 101 positions from 0 to 100, each worth 0.1, with minor ticks every 5 and labels
        // every 10 positions reading 0.0 to 10.0.
        mTranslationThresholdSlider = makeSlider(0, 10, TRANSLATION_THRESHOLD_SLIDER_STEP,
                5, 10, "%.1f");
        // Position 25 starts the threshold at 2.5.
        mTranslationThresholdSlider.setValue(25);
        translationThresholdPanel.add(mTranslationThresholdSlider);

        // Color difference threshold panel
        JPanel colorDifferenceThresholdPanel = new JPanel();
        colorDifferenceThresholdPanel.setBorder(BorderFactory.createTitledBorder("Color difference threshold"));
        colorDifferenceThresholdPanel.setPreferredSize(new Dimension(400, 0));
        colorDifferenceThresholdPanel.setLayout(new BorderLayout());
        // 129 positions from 0 to 128 in steps of 1, labelled at 0, 32, 64, 96 and 128; the start
        // value is 16.
        mColorDifferenceThresholdSlider = makeSlider(0, 128, 1, 16, 32, "%2.0f");
        mColorDifferenceThresholdSlider.setValue(16);
        colorDifferenceThresholdPanel.add(mColorDifferenceThresholdSlider);

        // Flags panel
        JPanel flagsPanel = new JPanel();
        flagsPanel.setBorder(BorderFactory.createTitledBorder("Flags"));
        flagsPanel.setLayout(new BoxLayout(flagsPanel, BoxLayout.Y_AXIS));
        mMotionDiffCheckbox = new JCheckBox("Motion diff", true);
        flagsPanel.add(mMotionDiffCheckbox);
        mColorDiffCheckbox = new JCheckBox("Color diff", true);
        flagsPanel.add(mColorDiffCheckbox);

        topPanel.add(filePanel);
        topPanel.add(translationThresholdPanel);
        topPanel.add(colorDifferenceThresholdPanel);
        topPanel.add(flagsPanel);

        mImagePanel = new SimpleImagePanel();
        mStageTree = makeStageTree();
        JScrollPane treeScrollPane = new JScrollPane(mStageTree);
        treeScrollPane.setMinimumSize(new Dimension(200, 100));
        treeScrollPane.setPreferredSize(new Dimension(350, 100));

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mImagePanel, treeScrollPane);
        // A weight of 1 gives all extra width to the image panel while the stage tree keeps its
        // size.
        splitPane.setResizeWeight(1);

        Container contentPane = mFrame.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(topPanel, BorderLayout.NORTH);
        contentPane.add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Maps a real range onto integer slider positions 0 to numSteps, where position i stands for
     * min plus i times step, and labels each major tick with that value.
     */
    private JSlider makeSlider(double min, double max, double step, int minorTickSteps, int majorTickSteps,
                               String labelFormat) {
        // Rounding rather than truncating keeps the step count exact when the division gives a
        // value just under a whole number.
        int numSteps = (int) Math.round((max - min) / step);
        JSlider slider = new JSlider(0, numSteps);
        slider.setMinorTickSpacing(minorTickSteps);
        slider.setMajorTickSpacing(majorTickSteps);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        slider.setPaintTrack(true);

        Hashtable<Integer, JLabel> labels = new Hashtable<>();
        for (int i = 0; i <= numSteps; i += majorTickSteps) {
            double value = min + i * step;
            labels.put(i, new JLabel(String.format(Locale.US, labelFormat, value)));
        }
        // Labels the last position with max even when numSteps is not a multiple of
        // majorTickSteps; for 100 steps and a major spacing of 30 the loop stops at 90 and this
        // adds 100. When it is a multiple, it replaces the loop's label for that position.
        labels.put(numSteps, new JLabel(String.format(Locale.US, labelFormat, max)));
        slider.setLabelTable(labels);

        return slider;
    }

    /**
     * Leaves carry ImageDiffStage values and group nodes carry plain strings; the selection
     * listener and findPathToStage both depend on that split.
     */
    private JTree makeStageTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Diff stages");
        DefaultMutableTreeNode inputs = new DefaultMutableTreeNode("Inputs");
        root.add(inputs);
        inputs.add(new DefaultMutableTreeNode(ImageDiffStage.INPUT_EXPECTED));
        inputs.add(new DefaultMutableTreeNode(ImageDiffStage.INPUT_ACTUAL));
        DefaultMutableTreeNode motionDiff = new DefaultMutableTreeNode("Motion diff");
        root.add(motionDiff);
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_EXPECTED_BLURRED));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_ACTUAL_BLURRED));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_EXPECTED_AAD));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_ACTUAL_AAD));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_ADJUSTED_DEVIATION));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_DIFFERENCE));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_DIFFERENCE_NORMALIZED));
        motionDiff.add(new DefaultMutableTreeNode(ImageDiffStage.MOTION_DIFF_RESULT));
        DefaultMutableTreeNode colorDiff1 = new DefaultMutableTreeNode("Color diff 1");
        root.add(colorDiff1);
        colorDiff1.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_1_EXPECTED_MIN));
        colorDiff1.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_1_EXPECTED_MAX));
        colorDiff1.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_1_ACTUAL_BLURRED));
        colorDiff1.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_1_DIFFERENCE));
        colorDiff1.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_1_RESULT));
        DefaultMutableTreeNode colorDiff2 = new DefaultMutableTreeNode("Color diff 2");
        root.add(colorDiff2);
        colorDiff2.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_2_ACTUAL_MIN));
        colorDiff2.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_2_ACTUAL_MAX));
        colorDiff2.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_2_EXPECTED_BLURRED));
        colorDiff2.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_2_DIFFERENCE));
        colorDiff2.add(new DefaultMutableTreeNode(ImageDiffStage.COLOR_DIFF_2_RESULT));
        root.add(new DefaultMutableTreeNode(ImageDiffStage.RESULT));

        JTree tree = new JTree(root);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setExpandsSelectedPaths(true);

        return tree;
    }

    private void makeAuxComponents() {
        mFileDialog = new FileDialog(mFrame, "Load Image", FileDialog.LOAD);
        // The dialog starts in the working directory and keeps the last visited directory between
        // uses because the same instance is reused.
        mFileDialog.setDirectory(".");
    }

    private void addUIBehavior() {
        addSelectFileBehavior(mBrowseExpectedButton, mExpectedTextField, ImageDiffStage.INPUT_EXPECTED);
        addSelectFileBehavior(mBrowseActualButton, mActualTextField, ImageDiffStage.INPUT_ACTUAL);

        addStageTreeBehavior();

        ChangeListener changeListener = event -> {
            fireRecalculate();
        };
        mTranslationThresholdSlider.addChangeListener(changeListener);
        mColorDifferenceThresholdSlider.addChangeListener(changeListener);
        mMotionDiffCheckbox.addChangeListener(changeListener);
        mColorDiffCheckbox.addChangeListener(changeListener);

        updateImagePanel();
    }

    private void addSelectFileBehavior(JButton browseButton, JTextField textField, ImageDiffStage stage) {
        // The file dialog is modal, so getFile is read after the user closes it; null means the
        // dialog was cancelled and nothing changes.
        browseButton.addActionListener(event -> {
            mFileDialog.setVisible(true);
            String filename = mFileDialog.getFile();
            if (filename != null) {
                File dir = new File(mFileDialog.getDirectory());
                textField.setText(new File(dir, filename).getPath());
                loadImage(textField, stage);
            }
        });

        // Pressing Enter in the path field loads the typed path without the dialog.
        textField.addActionListener(event -> loadImage(textField, stage));
    }

    /**
     * Reads the file into the input map, selects its stage in the tree and queues a recalculation;
     * any failure, including an unreadable file, is reported in an error dialog.
     */
    private void loadImage(JTextField filenameTextField, ImageDiffStage stage) {
        try {
            String filename = filenameTextField.getText();
            if (filename == null)
                return;

            File file = new File(filename);
            BufferedImage image = ImageIO.read(file);
            // Stored before the tree selection changes, because the selection listener redraws
            // from mInputImages and would otherwise show the previous image.
            mInputImages.put(stage, image);
            mImagePanel.setImage(image);

            mStageTree.setSelectionPath(findPathToStage(
                    new TreePath(mStageTree.getModel().getRoot()), stage));
            // Resetting the view after the selection has fired lets a newly loaded image start
            // with a fresh view.
            mImagePanel.resetTransform();

            fireRecalculate();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(mFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void addStageTreeBehavior() {
        mStageTree.addTreeSelectionListener(event -> {
            // Since there is no multi-select, the last path is the most recently selected.
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)
                    mStageTree.getLastSelectedPathComponent();
            if (selectedNode == null)
                return;

            Object userObject = selectedNode.getUserObject();
            // Selecting a group node such as Inputs sets the stage to null, which leaves the panel
            // empty.
            mCurrentStage = userObject instanceof ImageDiffStage ? (ImageDiffStage) userObject : null;
            updateImagePanel();
        });
    }


    private void fireRecalculate() {
        // Runs on the event thread; a task already queued but not started reads the slider values
        // when it runs, so it covers this change as well.
        if (mIsRecalculationSubmitted)
            return;

        mIsRecalculationSubmitted = true;
        mBackgroundExecutor.submit(new TaskRecalculate());
    }

    private void updateImagePanel() {
        BufferedImage image = getStageImage(mCurrentStage);
        mImagePanel.setImage(image);
    }


    /**
     * Picks the image for mCurrentStage; the stage parameter is not read. A missing debug record
     * is replaced by an empty one, so before any calculation, or for a part the flags turned off,
     * the field reads give null and the panel shows nothing.
     */
    private BufferedImage getStageImage(ImageDiffStage stage) {
        if (mCurrentStage == null)
            return null;

        ImageDiff.ImageDiffDebugInfo debugInfo =
                replaceNull(mDebugInfo, new ImageDiff.ImageDiffDebugInfo());

        // Motion diff
        if (mCurrentStage.name().startsWith("MOTION_DIFF")) {
            ImageDiff.MotionDiffDebugInfo motionDiffDebugInfo =
                    replaceNull(debugInfo.mMotionDiff, new ImageDiff.MotionDiffDebugInfo());

            switch (mCurrentStage) {
                case MOTION_DIFF_EXPECTED_BLURRED:
                    return toBufferedImage(motionDiffDebugInfo.mExpectedBlurred);
                case MOTION_DIFF_ACTUAL_BLURRED:
                    return toBufferedImage(motionDiffDebugInfo.mActualBlurred);
                case MOTION_DIFF_EXPECTED_AAD:
                    return toBufferedImage(motionDiffDebugInfo.mExpectedAAD);
                case MOTION_DIFF_ACTUAL_AAD:
                    return toBufferedImage(motionDiffDebugInfo.mActualAAD);
                case MOTION_DIFF_ADJUSTED_DEVIATION:
                    return toBufferedImage(motionDiffDebugInfo.mAdjustedDeviation);
                case MOTION_DIFF_DIFFERENCE:
                    return toBufferedImage(motionDiffDebugInfo.mDifference);
                case MOTION_DIFF_DIFFERENCE_NORMALIZED:
                    return toBufferedImage(motionDiffDebugInfo.mDifferenceNormalized);
                case MOTION_DIFF_RESULT:
                    // When this part has no result image, its normalized difference matrix is
                    // shown instead.
                    return replaceNull(motionDiffDebugInfo.mResult,
                            toBufferedImage(motionDiffDebugInfo.mDifferenceNormalized));
                default:
                    throw new IllegalStateException("Corrupted code.");
            }
        }

        // Color diff 1
        if (mCurrentStage.name().startsWith("COLOR_DIFF_1")) {
            ImageDiff.ColorDiffDebugInfo colorDiff1DebugInfo =
                    replaceNull(debugInfo.mColorDiff1, new ImageDiff.ColorDiffDebugInfo());

            switch (mCurrentStage) {
                case COLOR_DIFF_1_EXPECTED_MIN:
                    return toBufferedImage(colorDiff1DebugInfo.mBackgroundMin);
                case COLOR_DIFF_1_EXPECTED_MAX:
                    return toBufferedImage(colorDiff1DebugInfo.mBackgroundMax);
                case COLOR_DIFF_1_ACTUAL_BLURRED:
                    return toBufferedImage(colorDiff1DebugInfo.mFeatureBlurred);
                case COLOR_DIFF_1_DIFFERENCE:
                    return toBufferedImage(colorDiff1DebugInfo.mDifference);
                case COLOR_DIFF_1_RESULT:
                    // Falls back to the difference matrix when the first colour pass has no result
                    // image.
                    return replaceNull(colorDiff1DebugInfo.mResult,
                            toBufferedImage(colorDiff1DebugInfo.mDifference));
                default:
                    throw new IllegalStateException("Corrupted code.");
            }
        }

        // Color diff 2
        if (mCurrentStage.name().startsWith("COLOR_DIFF_2")) {
            ImageDiff.ColorDiffDebugInfo colorDiff2DebugInfo =
                    replaceNull(debugInfo.mColorDiff2, new ImageDiff.ColorDiffDebugInfo());

            switch (mCurrentStage) {
                case COLOR_DIFF_2_ACTUAL_MIN:
                    return toBufferedImage(colorDiff2DebugInfo.mBackgroundMin);
                case COLOR_DIFF_2_ACTUAL_MAX:
                    return toBufferedImage(colorDiff2DebugInfo.mBackgroundMax);
                case COLOR_DIFF_2_EXPECTED_BLURRED:
                    return toBufferedImage(colorDiff2DebugInfo.mFeatureBlurred);
                case COLOR_DIFF_2_DIFFERENCE:
                    return toBufferedImage(colorDiff2DebugInfo.mDifference);
                case COLOR_DIFF_2_RESULT:
                    // Same fallback for the second colour pass: the difference matrix stands in
                    // for a missing result.
                    return replaceNull(colorDiff2DebugInfo.mResult,
                            toBufferedImage(colorDiff2DebugInfo.mDifference));
                default:
                    throw new IllegalStateException("Corrupted code.");
            }
        }

        switch (mCurrentStage) {
            case INPUT_EXPECTED:
                // Input stages come from the loaded files, not from the debug info, so they show
                // before any calculation has finished.
                return mInputImages.get(ImageDiffStage.INPUT_EXPECTED);
            case INPUT_ACTUAL:
                return mInputImages.get(ImageDiffStage.INPUT_ACTUAL);
            case RESULT:
                return debugInfo.mResult;
            default:
                throw new IllegalStateException("Corrupted code.");
        }
    }


    /**
     * Returns value unless it is null; the replacement is built before the call even when value is
     * not null.
     */
    private static <C> C replaceNull(C value, C nullReplacement) {
        return value != null ? value : nullReplacement;
    }

    private static BufferedImage toBufferedImage(ByteMatrix image) {
        // Byte matrices are widened to a grayscale int matrix first, then share the int path; null
        // passes through as null.
        return image != null ? toBufferedImage(image.toIntMatrixGrayscale()) : null;
    }

    private static BufferedImage toBufferedImage(IntMatrix image) {
        return image != null ? image.toBufferedImage(BufferedImage.TYPE_INT_RGB) : null;
    }

    /**
     * Depth-first search from path for the leaf whose user object is stage, compared by identity;
     * group nodes are searched through their children in order and null is returned when no leaf
     * matches.
     */
    private static TreePath findPathToStage(TreePath path, ImageDiffStage stage) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node.isLeaf()) {
            if (node.getUserObject() == stage)
                return path;
            else
                return null;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            TreePath childPath = path.pathByAddingChild(node.getChildAt(i));
            TreePath result = findPathToStage(childPath, stage);
            if (result != null)
                return result;
        }

        return null;
    }


    public static void main(String[] args) {
        try {
            // Errors during construction, such as an unavailable system look and feel, are printed
            // rather than thrown out of main.
            new ImageDiffDemo().run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each constant names one image the tree can show; getStageImage groups them by the prefixes
     * MOTION_DIFF, COLOR_DIFF_1 and COLOR_DIFF_2, so new constants need a matching prefix, a case
     * there and a leaf in makeStageTree.
     */
    private enum ImageDiffStage {
        INPUT_EXPECTED,
        INPUT_ACTUAL,

        // Motion diff
        MOTION_DIFF_EXPECTED_BLURRED,
        MOTION_DIFF_ACTUAL_BLURRED,
        MOTION_DIFF_EXPECTED_AAD,
        MOTION_DIFF_ACTUAL_AAD,
        MOTION_DIFF_ADJUSTED_DEVIATION,
        MOTION_DIFF_DIFFERENCE,
        MOTION_DIFF_DIFFERENCE_NORMALIZED,
        MOTION_DIFF_RESULT,

        // Color diff 1
        COLOR_DIFF_1_EXPECTED_MIN,
        COLOR_DIFF_1_EXPECTED_MAX,
        COLOR_DIFF_1_ACTUAL_BLURRED,
        COLOR_DIFF_1_DIFFERENCE,
        COLOR_DIFF_1_RESULT,

        // Color diff 2
        COLOR_DIFF_2_ACTUAL_MIN,
        COLOR_DIFF_2_ACTUAL_MAX,
        COLOR_DIFF_2_EXPECTED_BLURRED,
        COLOR_DIFF_2_DIFFERENCE,
        COLOR_DIFF_2_RESULT,

        RESULT
    }


    /**
     * One recalculation: reads the settings on the event thread, runs the diff on the worker
     * thread, publishes the debug info and schedules a redraw.
     */
    private final class TaskRecalculate implements Runnable {

        /**
         * Filled by the event-thread lambda in makeDiffConfig and returned to run on the worker.
         */
        private ImageDiff.ImageDiffConfig mConfig;

        @Override
        public void run() {
            // Cleared first, so any UI change from here on queues a new task instead of being lost
            // while this one computes with older values.
            mIsRecalculationSubmitted = false;

            BufferedImage expected = mInputImages.get(ImageDiffStage.INPUT_EXPECTED);
            BufferedImage actual = mInputImages.get(ImageDiffStage.INPUT_ACTUAL);

            try {
                if (expected != null && actual != null) {
                    ImageDiff.ImageDiffConfig config = makeDiffConfig();
                    // Debug output is required because the panel shows intermediate matrices and
                    // not only the final result.
                    config.mProduceDebugInfo = true;
                    ImageDiff imageDiff = ImageDiff.calculate(expected, actual, config);
                    mDebugInfo = imageDiff.mDebugInfo;
                } else {
                    mDebugInfo = null;
                }
            } catch (RuntimeException e) {
                // A failed calculation clears the old debug info, so stale stages are not shown
                // beside the error message.
                mDebugInfo = null;
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                        mFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            }

            // The redraw always runs on the event thread, whether the calculation succeeded,
            // failed or was skipped for a missing input.
            SwingUtilities.invokeLater(() -> updateImagePanel());
        }

        /**
         * invokeAndWait blocks the worker until the event thread has copied the slider and
         * checkbox states, so Swing components are read only on their own thread; the translation
         * value is the slider position times 0.1.
         */
        private ImageDiff.ImageDiffConfig makeDiffConfig() {
            mConfig = new ImageDiff.ImageDiffConfig();
            try {
                // Read UI parameters
                SwingUtilities.invokeAndWait(() -> {
                    mConfig.mTranslationThreshold = TRANSLATION_THRESHOLD_SLIDER_STEP * mTranslationThresholdSlider.getValue();
                    mConfig.mColorDifferenceThreshold = mColorDifferenceThresholdSlider.getValue();
                    mConfig.mIsMotionDiff = mMotionDiffCheckbox.isSelected();
                    mConfig.mIsColorDiff = mColorDiffCheckbox.isSelected();
                });
            } catch (InvocationTargetException e) {
                // Should not happen
                throw new IllegalStateException("Unexpected error.", e);
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the config is returned with only the
                // fields set so far, which may be just its defaults.
                Thread.currentThread().interrupt();
            }
            return mConfig;
        }
    }
}
