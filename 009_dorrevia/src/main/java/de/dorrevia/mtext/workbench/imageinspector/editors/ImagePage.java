/*
 * Shows a buffered image on a zoomable canvas, with a channel selector, zoom buttons and a context
 * menu for picking colors, exporting converted copies and opening the image metadata. setImage
 * disposes the per-channel cache, sets the canvas bounds and aspect, rebuilds the channel list and
 * then calls setChannel(-1). setChannel shows a cached SWT image, or on a miss schedules a Job
 * that extracts and converts the channel and hands the result back to the UI thread. There it is
 * cached and shown only if the image and channel still match. setEditor must run before setImage
 * or setChannel, because updateUI dereferences the editor without a null check.
 */
package de.dorrevia.mtext.workbench.imageinspector.editors;

import de.dorrevia.imagedebugger.ImageUtil;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.imageinspector.ImageInspectorPlugin;
import de.dorrevia.mtext.workbench.imageinspector.Messages;
import de.dorrevia.mtext.workbench.imageinspector.swt.ColorCombo;
import de.dorrevia.mtext.workbench.imageinspector.swt.ImageCanvas;
import de.dorrevia.mtext.workbench.imageinspector.swt.SWTImageUtil;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageBuffered;
import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.internal.texteditor.NLSUtility;
import org.w3c.dom.Element;

/**
 * A composite with an image canvas and some controls
 * This is the actual "graphical" contents of the <code>ImageInspectorEditor</code>
 */
public class ImagePage extends Composite
{
    /**
     * Location of the bundled default ICC CMYK profile
     */
    private static final String ICC_ISO_COATED_V2_300_ECI_ICC = "de/dorrevia/mtext/workbench/imageinspector/resources/icc/ISOcoated_v2_300_eci.icc";

    /**
     * Loaded default ICC profile
     */
    private ICC_ColorSpace mColorSpaceDefaultCMYK = null;

    /**
     * The image canvas where the image is displayed
     */
    private ImageCanvas mImageCanvas = null;

    /**
     * The channel combo
     */
    private ColorCombo mChannelCombo = null;
    
    /**
     * This window's editor
     */
    private ImageInspectorEditor mEditor = null;
    
    /**
     * The image to display
     */
    private ImageBuffered mImage = null;

    /**
     * Extracted images by channel
     * Maps channel (<code>Integer</code>) -> <code>Image</code>
     */
    private Map<Integer, Image> mExtractedChannelCache = new HashMap<Integer, Image>();

    /**
     * The currently selected channel
     * -1 means all channels
     */
    private int mChannel = -1;

    /**
     * The view all image
     */
    private Image mViewAllImage = null;
    
    /**
     * The fit width image
     */
    private Image mFitWidthImage = null;
    
    /**
     * The color at the point of the last mouse down event
     */
    private Color mCurrentColor = null;

    /**
     * @return a cached DefaultCMYK color space
     */
    public ICC_ColorSpace getColorSpaceDefaultCMYK()
    {
        // Loaded at most once per page, and later calls return the same instance; if loading
        // throws, the field stays null and the next call tries again.
        if (mColorSpaceDefaultCMYK == null)
        {
            try
            {
                // The path is resolved by the class loader, so it is relative to the classpath
                // root and has no leading slash.
                InputStream in = getClass().getClassLoader()
                    .getResourceAsStream(ICC_ISO_COATED_V2_300_ECI_ICC);

                try
                {
                    ICC_Profile profile = ICC_Profile.getInstance(in);
                    mColorSpaceDefaultCMYK = new ICC_ColorSpace(profile);
                }
                finally
                {
                    // getResourceAsStream returns null when the resource is absent, so close is
                    // guarded.
                    if (in != null)
                    {
                        in.close();
                    }
                }

            }
            catch (IOException x)
            {
                // The IOException is wrapped in an unchecked exception, so the CMYK export that
                // calls this needs no checked handling.
                throw new IllegalStateException("Error loading resource: " + ICC_ISO_COATED_V2_300_ECI_ICC, x);
            }
        }

        return mColorSpaceDefaultCMYK;
    }
    
    /**
     * @return the selected channel
     */
    public int getChannel()
    {
        return mChannel;
    }

    /**
     * Set the selected channel
     * @param channel the selected channel
     */
    public void setChannel(int channel)
    {
        // The field is set before updateUI, because updateChannelCombo reads getChannel() to pick
        // combo index channel + 1.
        mChannel = channel;
        
        updateUI(false);

        // The cache is keyed by channel number, and key -1 holds the full image converted to SWT.
        Image cachedImage = mExtractedChannelCache.get(mChannel);

        // On a miss this clears the canvas, so no image is shown until the background job delivers
        // one.
        mImageCanvas.setImage(cachedImage);

        if (cachedImage == null)
        {
            // Run the processing in a background thread

            final int jobChannel = mChannel;
            // The image and channel are captured now, so a later setImage or setChannel cannot
            // change what this job works on; the UI callback compares them against the current
            // fields.
            final ImageBuffered jobImage = mImage;

            Job job = new Job(Messages.ImagePage_ConvertJob)
            {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    // Channel extraction and SWT conversion run in a Job to keep the UI thread
                    // responsive. The channel and image are captured when the job is scheduled.
                    final Image swtImage;

                    if (jobImage != null)
                    {
                        BufferedImage extractedChannel = jobImage.getBufferedImage();
                        
                        // Channel -1 converts the whole image without extraction.
                        if (jobChannel != -1)
                        {
                            extractedChannel = ImageUtil.extractChannel(extractedChannel, jobChannel);
                        }

                        ImageData imageData = SWTImageUtil.convertToSWT(extractedChannel);
                        // This SWT image is owned by the cache once stored; on every other path
                        // below it is disposed or handed to the canvas uncached.
                        swtImage = new Image(getDisplay(), imageData);
                    }
                    else
                    {
                        swtImage = null;
                    }

                    // Call back in the UI thread
                    Runnable updateImageInUI = new Runnable()
                    {
                        public void run()
                        {
                            // If the page was disposed while the job ran, the new image has no
                            // owner and is released here.
                            if (mImageCanvas.isDisposed())
                            {
                                if (swtImage != null)
                                {
                                    swtImage.dispose();
                                }
                                return;
                            }
                            if (swtImage != null)
                            {
                                // The result is stale if setImage replaced the image (its cache
                                // was already cleared) or if another job for the same channel
                                // finished first; the duplicate is disposed and is not displayed.
                                if (jobImage != mImage || mExtractedChannelCache.containsKey(jobChannel))
                                {
                                    swtImage.dispose();
                                    return;
                                }
                                // From here the cache owns the image, and clearCache disposes it.
                                mExtractedChannelCache.put(jobChannel, swtImage);
                            }
                            
                            // Only shown if the user has not moved on. Example: select channel 0,
                            // then channel 1 before job 0 finishes; job 0's image is cached, but
                            // the canvas keeps waiting for channel 1.
                            if (jobChannel == mChannel && jobImage == mImage)
                            {
                                mImageCanvas.setImage(swtImage);
                            }
                        }
                    };
                    
                    // syncExec blocks this job thread until the runnable has run on the UI thread,
                    // so the job ends only after the result is cached, disposed or shown.
                    Display.getDefault().syncExec(updateImageInUI);
                    
                    return Status.OK_STATUS;
                }
            };

            job.schedule();
        }
    }

    /**
     * Constructs the composite with the given parent and style
     * 
     * @param parent the parent composite
     * @param style the SWT styles
     */
    public ImagePage(Composite parent, int style)
    {
        super(parent, style);

        // The icon images are created per page and released in dispose.
        mViewAllImage = ImageInspectorPlugin.ICON_VIEW_ALL.createImage();
        mFitWidthImage = ImageInspectorPlugin.ICON_FIT_WIDTH.createImage();

        // Outer layout
        GridLayout layout = new GridLayout();
        // A single column puts the canvas on top, taking all spare space, with the tool panel in a
        // row below.
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        setLayout(layout);

        // Image viewer
        mImageCanvas = new ImageCanvas(this, SWT.NONE);
        mImageCanvas.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        mImageCanvas.addMouseListener(new MouseListener()
        {
            public void mouseUp(MouseEvent e)
            {
            }

            public void mouseDown(MouseEvent e)
            {
                // Clicks are ignored while no image is loaded, so mCurrentColor keeps its previous
                // value.
                if (mImage == null)
                {
                    return;
                }

                // The click is mapped through the canvas into image pixel coordinates, so the pick
                // depends on the current zoom and scroll.
                Point pt = mImageCanvas.getImagePosition(e.x, e.y);
                
                // The color is read from the full image whatever channel is selected, and stays
                // for a later double click or Inspect Color menu item.
                mCurrentColor = ImageUtil.getPixelColor(mImage.getBufferedImage(), pt.x, pt.y);
            }

            public void mouseDoubleClick(MouseEvent e)
            {
                // A double click is preceded by mouse down events, so the color inspected is the
                // one at the clicked point.
                inspectCurrentColor();
            }
        });

        // Context menu
        final Menu popupMenu = makeContextMenu();
        mImageCanvas.setMenu(popupMenu);

        // Tool panel (bottom)
        Composite toolPanel = new Composite(this, SWT.NONE);
        toolPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 1;
        gridLayout.horizontalSpacing = 0;
        // Nine columns fit every control on one row: the channel label and combo, the zoom label,
        // View All, Fit Width and four percentage buttons.
        gridLayout.numColumns = 9;
        toolPanel.setLayout(gridLayout);

        // Channel combo
        Label comboLabel = new Label(toolPanel, SWT.NONE);
        comboLabel.setText(Messages.ImagePage_Channel);

        mChannelCombo = new ColorCombo(toolPanel);
        mChannelCombo.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                // Combo entry 0 means all channels, so subtracting one maps the index to a
                // channel: index 0 gives -1 and index 2 gives channel 1.
                setChannel(mChannelCombo.getSelectionIndex() - 1);
            }
        });

        GridData gridData = new GridData();
        gridData.horizontalIndent = 4;
        mChannelCombo.setLayoutData(gridData);

        // Zoom panel (bottom)
        Label zoomLabel = new Label(toolPanel, SWT.NONE);
        zoomLabel.setText(Messages.ImagePage_Zoom);
        gridData = new GridData();
        gridData.horizontalIndent = 10;
        zoomLabel.setLayoutData(gridData);

        // View all button
        Button viewAllButton = new Button(toolPanel, SWT.PUSH);
        viewAllButton.setImage(mViewAllImage);
        viewAllButton.setText(Messages.ImagePage_ViewAll);
        viewAllButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                mImageCanvas.zoomToViewAll();
            }
        });
        gridData = new GridData();
        gridData.horizontalIndent = 4;
        viewAllButton.setLayoutData(gridData);
        
        // Fit width button
        Button fitWidthButton = new Button(toolPanel, SWT.PUSH);
        fitWidthButton.setImage(mFitWidthImage);
        fitWidthButton.setText(Messages.ImagePage_FitWidth);
        fitWidthButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                mImageCanvas.zoomToFitWidth();
            }
        });

        // Additional zoom buttons
        int[] zooms = new int[] { 100, 200, 400, 800 };
        for (final int zoom : zooms)
        {
            // For example, 200 becomes scale 2.0, and its button is labelled "200%".
            final double scale = zoom / 100.0;

            Button zoomButton = new Button(toolPanel, SWT.PUSH);
            zoomButton.setText(zoom + "%");
            zoomButton.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(org.eclipse.swt.widgets.Event event)
                {
                    mImageCanvas.setScale(scale);
                }
            });
        }
    }
    
    /**
     * Create the context menu
     * 
     * @return the created menu
     */
    private Menu makeContextMenu()
    {
        // The menu is parented to the canvas, so it is disposed along with the canvas.
        final Menu popupMenu = new Menu(mImageCanvas);

        final MenuItem inspectColorItem = new MenuItem(popupMenu, SWT.NONE);
        inspectColorItem.setText(Messages.ImagePage_InspectColor);
        inspectColorItem.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                inspectCurrentColor();
            }
        });

        MenuItem clearColorsItem = new MenuItem(popupMenu, SWT.NONE);
        clearColorsItem.setText(Messages.ImagePage_ClearInspectedColors);
        clearColorsItem.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                mEditor.clearInspectedColors();
            }
        });

        final MenuItem exportsRGBItem = new MenuItem(popupMenu, SWT.NONE);
        exportsRGBItem.setText(Messages.ImagePage_ConvertToSRGB);
        exportsRGBItem.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                // The conversion runs only after the save dialog is confirmed, because
                // saveAsWithImplementation calls getImage after the dialog closes.
                saveAsWithImplementation(new ISaveAsImplementation()
                {
                    public BufferedImage getImage()
                    {
                        BufferedImage image = mImage.getBufferedImage();
                        
                        return ImageUtil.convertColorSpaceTosRGB(image);
                    }
                });
            }
        });
        
        final MenuItem exportCMYKItem = new MenuItem(popupMenu, SWT.NONE);
        exportCMYKItem.setText(Messages.ImagePage_ConvertToCMYK);
        exportCMYKItem.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                saveAsWithImplementation(new ISaveAsImplementation()
                {
                    public BufferedImage getImage()
                    {
                        BufferedImage image = mImage.getBufferedImage();
                        
                        // The target profile is the bundled CMYK profile, which is loaded on first
                        // use.
                        return ImageUtil.convertColorSpaceToCustom(image, getColorSpaceDefaultCMYK());
                    }
                });
            }
        });

        final MenuItem extractChannelItem = new MenuItem(popupMenu, SWT.NONE);
        extractChannelItem.setText(Messages.ImagePage_ExtractCurrentChannel);
        extractChannelItem.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                saveAsWithImplementation(new ISaveAsImplementation()
                {
                    public BufferedImage getImage()
                    {
                        BufferedImage image = mImage.getBufferedImage();
                        
                        // mChannel is read when the save runs, after the dialog closes, and the
                        // menu listener keeps this item disabled while it is -1.
                        if (mChannel != -1)
                        {
                            return ImageUtil.extractChannel(image, mChannel);
                        }
                        else
                        {
                            throw new IllegalStateException("Cannot extract all channels");
                        }
                    }
                });
            }
        });

        // Separator
        new MenuItem(popupMenu, SWT.SEPARATOR);
        
        final MenuItem showMetadataItem = new MenuItem(popupMenu, SWT.NONE);
        showMetadataItem.setText(Messages.ImagePage_ShowImageMetadata);
        showMetadataItem.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(org.eclipse.swt.widgets.Event event)
            {
                try
                {
                    // A null DOM means there is nothing to show, and the action ends quietly.
                    Element metadataAsDOM = ImageInspectorImageIOUtils.convertMetadataToXML(mEditor.getMetadata ());
                    
                    if (metadataAsDOM == null)
                    {
                        return;
                    }
                    
                    String xmlString = XMLEditorUtils.convertDOMToString(metadataAsDOM);
                    
                    String editorName = Messages.ImagePage_MetadataTitle + " " + mImage.getInfo().getOriginalURI();
                    
                    XMLEditorUtils.openXMLEditor(editorName, xmlString);
                }
                catch (Exception x)
                {
                    // Any failure is only logged; no dialog is shown to the user.
                    CommonPlugin.logError(getClass(), x.getMessage(), x);
                }

            }
        });

        popupMenu.addMenuListener(new MenuListener()
        {
            // Enablement is recomputed each time the menu opens, because the image, channel and
            // picked color change between openings.
            public void menuShown(MenuEvent e)
            {
                inspectColorItem.setEnabled(mCurrentColor != null);
                // The item shows a swatch of the last picked color.
                inspectColorItem.setImage(SWTImageUtil.getColorImage(mCurrentColor));
                exportsRGBItem.setEnabled(mImage != null);
                exportCMYKItem.setEnabled(mImage != null);
                extractChannelItem.setEnabled(mChannel != -1 && mImage != null);
                showMetadataItem.setEnabled(mImage != null);
            }

            public void menuHidden(MenuEvent e)
            {
            }
        });

        return popupMenu;
    }
    
    /**
     * Add the current color to list of inspected colors
     */
    private void inspectCurrentColor()
    {
        if (mCurrentColor != null)
        {
            mEditor.addInspectedColor(mCurrentColor);
        }
    }

    /**
     * Saves the image
     * Opens a workbench dialog where the file can be selected
     */
    private void saveAsWithImplementation(ISaveAsImplementation saveAsImpl)
    {
        SaveAsDialog dialog = new SaveAsDialog(getShell());

        // Set the dialog's default file name and file extension
        ImageInspectorInput input = mEditor.getInput();
        // A workspace input lets the dialog preselect the existing resource; other inputs give
        // only a suggested file name.
        if (input instanceof ImageInspectorInput.WorkspaceFile)
        {
            dialog.setOriginalFile(((ImageInspectorInput.WorkspaceFile)input).getResource());
        }
        else
        {
            dialog.setOriginalName(input.getName());
        }

        dialog.create();

        if (dialog.open() == Window.CANCEL)
        {
            return;
        }

        IPath filePath = dialog.getResult();
        if (filePath == null)
        {
            return;
        }

        // Try to save the file

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // The dialog returns a workspace-relative path, which is resolved here to a file handle
        // that need not exist yet.
        IFile eclipseFile= workspace.getRoot().getFile(filePath);

        String extension = eclipseFile.getFileExtension();
        // The file is written through java.io, so it needs the file-system location rather than
        // the workspace path.
        String fullPath = eclipseFile.getLocation().toOSString();
        
        // The image is produced only now, after the user has confirmed a target.
        BufferedImage image = saveAsImpl.getImage();
        
        try
        {
            // The image format is taken from the chosen file's extension, so "out.png" is written
            // as PNG.
            DeterministicImageIOWrapper.write(image, extension, new File(fullPath));
        }
        catch(IOException x)
        {
            String title = Messages.ImagePage_Error;
            String msg = NLSUtility.format(Messages.ImagePage_CannotWriteFile, fullPath);

            // After a write error the method goes on and still refreshes the workspace.
            MessageDialog.openError(getShell(), title, msg);
        }

        try
        {
            // Refresh project
            eclipseFile.refreshLocal(IFile.DEPTH_ZERO, null);
        }
        catch (CoreException x)
        {
            IStatus status = x.getStatus();
            // Cancelled refreshes are silent, and every other refresh failure is shown to the
            // user.
            if (status == null || status.getSeverity() != IStatus.CANCEL)
            {
                String title = Messages.ImagePage_Error;
                String msg = NLSUtility.format(Messages.ImagePage_ErrorRefresh, x.getMessage());
                MessageDialog.openError(getShell(), title, msg);
            }
        }
    }
    
    /**
     * @return the current image in this composite
     */
    public ImageBuffered getImage()
    {
        return mImage;
    }

    /**
     * Set the image to display in this composite
     * @param image the image to display in this composite
     */
    public void setImage(ImageBuffered image)
    {
        // The cached channels belong to the old image, so they are disposed before it is replaced.
        clearCache();
        mImage = image;
        
        if (image != null)
        {
            ImageSize size = mImage.getSize();
            Rectangle imageBounds = new Rectangle(0, 0, size.getWidthPx(), size.getHeightPx());

            mImageCanvas.setImageBounds(imageBounds);

            float dpiVertical = (float)size.getDpiVertical();
            float dpiHorizontal = (float)size.getDpiHorizontal();

            // The aspect is horizontal over vertical DPI: 300 by 150 DPI gives 2.0.
            mImageCanvas.setAspect(dpiHorizontal / dpiVertical);
        }
        else
        {
            // With no image, the canvas falls back to its default bounds.
            mImageCanvas.setImageBounds(ImageCanvas.DEFAULT_IMAGE_BOUNDS);
        }
        
        // The combo is rebuilt for the new image's components; setChannel(-1) then reselects entry
        // 0 and loads the full image.
        updateUI(true);
        
        setChannel(-1);
    }
    
    /**
     * Clear the cache of extracted channels
     */
    private void clearCache()
    {
        // Each cached image holds native resources and must be disposed before the references are
        // dropped.
        for (Image image : mExtractedChannelCache.values())
        {
            image.dispose();
        }
        
        mExtractedChannelCache.clear();
    }
    
    /**
     * The page's combo and, if the editor has one, the action bar contributor are updated with the
     * same rebuild flag, so both stay in step.
     */
    public void updateUI(boolean rebuildChannelCombo)
    {
        updateChannelCombo(mChannelCombo, rebuildChannelCombo);

        if (mEditor.getActionBarContributor() != null)
        {
            mEditor.getActionBarContributor().updateUI(rebuildChannelCombo);
        }
    }
    
    /**
     * Works on whatever ColorCombo is passed in, but its entries always come from this page's
     * image and its selection from getChannel().
     */
    public void updateChannelCombo(ColorCombo channelCombo, boolean rebuild)
    {
        if (rebuild)
        {
            // After a rebuild, entry 0 is always all channels, followed by one entry per image
            // component.
            channelCombo.removeAll();

            // All channels
            channelCombo.add(Color.WHITE, SWTImageUtil.CHANNELCOMBO_ALL_CHANNELS);

            // Individual channel
            if (mImage != null)
            {
                ColorModel imageColorModel = mImage.getBufferedImage().getColorModel();
                ColorSpace imageColorSpace = imageColorModel.getColorSpace();

                // getNumComponents counts alpha too. For example, an image with 3 color components
                // and alpha gives indices 0 to 2 named by the color space and index 3 labelled
                // alpha, five entries in all.
                for (int i = 0; i < imageColorModel.getNumComponents(); ++i)
                {
                    String componentName;
                    
                    if (i < imageColorModel.getNumColorComponents())
                    {
                        // Component is a color channel
                        componentName = imageColorSpace.getName(i);
                    }
                    else
                    {
                        // Component is an alpha channel
                        componentName = Messages.ImagePage_Alpha;
                    }

                    java.awt.Color color = ImageUtil.getChannelRepresentativeColor(imageColorSpace, i);
                   
                    channelCombo.add(color, componentName);
                }
            }
        }

        // Select the current channel
        int channelComboDesiredIndex = getChannel() + 1;
        
        // Select is called only on a change, which avoids redundant selection updates.
        if (channelCombo.getSelectionIndex() != channelComboDesiredIndex)
        {
            channelCombo.select(channelComboDesiredIndex);
        }
    }
    
    /**
     * @return the image canvas of this composite
     */
    public ImageCanvas getImageCanvas()
    {
        return mImageCanvas;
    }
    
    @Override
    public void dispose()
    {
        // The cache is cleared first, so no channel image outlives the page.
        clearCache();
        
        if (mViewAllImage != null)
        {
            mViewAllImage.dispose();
        }

        if (mFitWidthImage != null)
        {
            mFitWidthImage.dispose();
        }
    
        super.dispose();
    }

    /**
     * Zoom to view all
     */
    public void doZoomToViewAll()
    {
        getImageCanvas().zoomToViewAll();
    }

    /**
     * Zoom to fit width
     */
    public void doZoomToFitWidth()
    {
        getImageCanvas().zoomToFitWidth();
    }

    /**
     * Zoom to 100 %
     */
    public void doZoomTo100()
    {
        // A scale of 1.0 is 100 percent, the same as the 100% button.
        getImageCanvas().setScale(1.0);
    }
    
    /**
     * Zoom in
     */
    public void doZoomIn()
    {
        mImageCanvas.zoomIn();
    }
    
    /**
     * Zoom out
     */
    public void doZoomOut()
    {
        mImageCanvas.zoomOut();
    }

    public ImageInspectorEditor getEditor()
    {
        return mEditor;
    }

    public void setEditor(ImageInspectorEditor editor)
    {
        mEditor = editor;
    }

    /**
     * An implementation for the save-as action
     */
    private static interface ISaveAsImplementation
    {
        /**
         * Returns the image to write; it is called only after a target file has been chosen.
         */
        public BufferedImage getImage();
    }
    
}
