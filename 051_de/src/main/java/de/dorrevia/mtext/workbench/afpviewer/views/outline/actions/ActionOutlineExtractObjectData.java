/*
 * Extracts the content of a single selected AFP outline object and saves it to a file the user
 * picks. run reads the outline page's selection, unwraps a resource object when one is selected,
 * and dispatches on the object's type ID to an image, font or object-container path. Each path
 * replays the object through a fresh AFP processor into a collecting handler, builds an SWT save
 * dialog whose filters match what was collected, and writes the chosen file. Exceptions inside
 * these paths are reported through FileDialogUtils.handleSaveError rather than propagated, and
 * update enables the action only when the selection yields a supported object.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline.actions;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.tools.extractcontainers.AFPObjectContainers;
import de.dorrevia.mtext.afpbox.tools.extractfonts.AFPExtractFontsHandler;
import de.dorrevia.mtext.afpbox.tools.extractfonts.AFPExtractFontsWorker;
import de.dorrevia.mtext.afpbox.tools.extractimages.AFPExtractImagesHandler;
import de.dorrevia.mtext.afpbox.tools.extractimages.AFPExtractImagesUtils;
import de.dorrevia.mtext.afpbox.tools.extractimages.AFPExtractImagesWorker;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.FileDialogUtils;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.AFPOutlinePage;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * All methods here call Display.getCurrent(), which returns null off the SWT UI thread, so the
 * action must be run and updated from the UI thread.
 */
public class ActionOutlineExtractObjectData extends Action {

  /**
   * Compared against a lower-cased container extension, so entries must stay lower case; a match
   * sends the container down the font path instead of saving raw data.
   */
  private static final List<String> OBJECT_CONTAINER_FONT_EXTENSIONS = Arrays.asList("otf", "otc", "ttf", "ttc");

  // type IDs of object container, image, IOCA image and font objects
  private static final Set<Integer> SUPPORTED_TYPE_IDS = new LinkedHashSet<>(Arrays.asList(
      
    13871250,
    13871355,
    13871227,
    13871241
    
  ));

  /**
   * Source of the selection; getSelection() is cast to IStructuredSelection, so a page returning
   * another selection type would fail with a ClassCastException.
   */
  private AFPOutlinePage mOutlinePage;

  public ActionOutlineExtractObjectData(AFPOutlinePage outlinePage) {
    mOutlinePage = outlinePage;

    // Label and tooltip text come from the Messages resource keys, so changing the wording means
    // editing those keys, not this code.
    setText(Messages.getString("AFPViewer.Outline.ExtractObjectData") + "...");
    setToolTipText(Messages.getString("AFPViewer.Outline.ExtractObjectData.ToolTip"));
  }

  /**
   * Reads the selection again rather than trusting the enabled state, so a selection that no
   * longer resolves to a supported object makes run return silently.
   */
  @Override
  public void run() {

    // determine name from selection, e.g. "L0P10000" for an image or "vwscr250" for a font
    String objectName = deriveNameFromSelection();

    // extract object or resource object or the begin-end-object from the selection
    AFPObjectNode objectNode = extractSupportedObjectFromSelection();
    if (objectNode == null) {
      // extraction of objects from the selection failed
      return;
    }

    // Every ID that extractSupportedObjectFromSelection can return is in SUPPORTED_TYPE_IDS, and
    // each of those has a case here; adding an ID to the set without a case would reach the
    // default and throw.
    switch (objectNode.getTypeID()) {
    // These two image type IDs share the image path, which decodes through AFPExtractImagesWorker.
    case 13871227:
    case 13871355:
      extractImage(objectNode, objectName);
      break;

    case 13871241:
      extractFont(objectNode, objectName);
      break;
      
    case 13871250:
      extractObjectContainerData(objectNode, objectName);
      break;

    default:
      throw new IllegalStateException("This should never happen.");
    }

  }

  /**
   * Collects the raw container data, picks a file extension from the registered object ID, and
   * either hands font formats to extractFont or saves the bytes as they are.
   */
  private void extractObjectContainerData(AFPObjectNode objectNode, String objectName) {

    Shell shell = Display.getCurrent().getActiveShell();
    // Used only to name the file in error reports, because no destination is known yet if
    // collecting or the dialog fails.
    File debugFile = new File(objectName);

    // The handler is closed by try-with-resources after saving, or after extractFont returns on
    // the font branch.
    try (CollectObjectContainerSFHandler collectHandler = new CollectObjectContainerSFHandler()) {

      objectNode.newAFPProcessor().processAll(collectHandler);
      
      String extension = determineContainerDataExtension(collectHandler);

      // For example, an extension of "TTF" becomes "ttf", matches the font list, and the same node
      // is processed a second time by the font worker.
      if (OBJECT_CONTAINER_FONT_EXTENSIONS.contains(extension.toLowerCase())) {
        extractFont(objectNode, objectName);
        return;
      }
      
      FileDialog fileDialog = makeSaveDialogObjectContainerData(objectName, extension);
      File destination = FileDialogUtils.showFileDialogIncludingOverwrite(shell, fileDialog);
      // A null destination means the dialog was cancelled, so nothing is written and no error is
      // shown.
      if (null == destination) {
        return;
      }

      saveObjectContainerData(destination, collectHandler);

    } catch (Exception e) {
      FileDialogUtils.handleSaveError(getClass(), shell, debugFile, e);
    }

  }
  
  /**
   * The filters are the container's own extension followed by all files, so with extension "pdf"
   * the dialog offers "*.pdf" and "*.*".
   */
  private FileDialog makeSaveDialogObjectContainerData(String objectName, String extension) {

    Shell shell = Display.getCurrent().getActiveShell();
    FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
        
    fileDialog.setFilterNames(new String[] {
      Messages.format("AFPViewer.SaveDialog.FileTypeGeneric", extension.toUpperCase(), extension),
      Messages.getString("AFPViewer.SaveDialog.FileTypeAll")
    });
    
    fileDialog.setFilterExtensions(new String[] {
      "*." + extension, "*.*"
    });

    fileDialog.setFileName(objectName);
    return fileDialog;

  }
  
  /**
   * When no object classification triplet was collected, the lookup key is null, and any ID
   * without an entry in the mapping falls back to "dat".
   */
  private String determineContainerDataExtension(CollectObjectContainerSFHandler collectHandler) {

    // find extension
    ByteArray objectID = (collectHandler.mObjectClassificationTriplet != null)
        ? new ByteArray(collectHandler.mObjectClassificationTriplet.mRegisteredObjectID)
        : null;

    String extension = AFPObjectContainers.OBJECT_ID_TO_EXTENSION_MAPPING.getOrDefault(objectID, "dat");
    return extension;
    
  }

  /**
   * Writes the collected chunks in order into one file, and the stream is closed even when a write
   * throws.
   */
  private void saveObjectContainerData(File destination, CollectObjectContainerSFHandler collectHandler) throws IOException {

    try (OutputStream out = new FileOutputStream(destination)) {
      for (byte[] chunk : collectHandler.mContainerData.getChunks()) {
        out.write(chunk);
      }
    }

  }

  /**
   * Accepts only an object that decodes to exactly one image; zero or several images are reported
   * as errors before any dialog is shown.
   */
  private void extractImage(AFPObjectNode objectNode, String objectName) {

    Shell shell = Display.getCurrent().getActiveShell();
    File destination = null;

    try {

      // Its structural callbacks throw, so any page, page-group or resource event, or an image
      // delivered as a file, ends in the catch below and is reported as a save error.
      CollectImagesHandler collectImagesHandler = new CollectImagesHandler();

      // collect all images from the object
      new AFPExtractImagesWorker(objectNode.newAFPProcessor(), collectImagesHandler).run();

      // sanity checks
      if (collectImagesHandler.mImages.isEmpty()) {
        FileDialogUtils.handleSaveError(getClass(), shell, null,
          Messages.getString("AFPViewer.Outline.ExtractObjectData.ErrorNoImageFound"));
        return;

      } else if (collectImagesHandler.mImages.size() > 1) {
        FileDialogUtils.handleSaveError(getClass(), shell, null,
          Messages.getString("AFPViewer.Outline.ExtractObjectData.ErrorMoreThanOneImageFound"));
        return;
      }

      // work around ImageIO write problems of the image
      BufferedImage image = collectImagesHandler.mImages.get(0);
      // The returned image replaces the decoded one, and the dialog filters and the write both use
      // this replaced image.
      image = AFPExtractImagesUtils.workaroundImageIOWriteProblems(image);

      // give the user file dialog
      FileDialog fileDialog = makeFileDialogExtractImage(objectName, image);
      // Set before saving so the catch can name the file in its report if the write fails.
      destination = FileDialogUtils.showFileDialogIncludingOverwrite(shell, fileDialog);
      if (destination == null)
        return;

      // store the image into the file
      saveCollectedImage(destination, image);

    } catch (Exception e) {
      FileDialogUtils.handleSaveError(getClass(), shell, destination, e);
    }
  }

  /**
   * Offers a list of filters that depends on the image: for an RGB color space it is PNG, TIFF,
   * all files; otherwise it is TIFF, all files.
   */
  private FileDialog makeFileDialogExtractImage(String objectName, BufferedImage image) {

    Shell shell = Display.getCurrent().getActiveShell();

    List<String> filterNames = new ArrayList<>();
    List<String> filterExtensions = new ArrayList<>();

    // offer PNG only for RGB images
    if (image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB) {
      filterNames.add(Messages.format("AFPViewer.SaveDialog.FileTypeGeneric", "PNG", "png"));
      filterExtensions.add("*.png");
    }

    // offer TIFF always
    filterNames.add(Messages.format("AFPViewer.SaveDialog.FileTypeGeneric", "TIFF", "tiff"));
    filterExtensions.add("*.tiff");

    filterNames.add(Messages.getString("AFPViewer.SaveDialog.FileTypeAll"));
    filterExtensions.add("*.*");

    FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
    fileDialog.setFilterNames(filterNames.toArray(new String[] {}));
    fileDialog.setFilterExtensions(filterExtensions.toArray(new String[] {}));
    // The suggested name is the object name without an extension, and the chosen extension later
    // decides the write format.
    fileDialog.setFileName(objectName);

    return fileDialog;
  }

  private void saveCollectedImage(File destination, BufferedImage image) throws IOException {

    Shell shell = Display.getCurrent().getActiveShell();

    // For example, "logo.png" gives format "png", while "logo" has no extension and falls back to
    // "tiff".
    String format = FilenameUtils.getExtension(destination.getName());

    if (format.isEmpty()) {
      format = "tiff";
    }

    // write the destination image as file
    if (!DeterministicImageIOWrapper.write(image, format, destination)) {
      FileDialogUtils.handleSaveError(getClass(), shell, destination,
        Messages.getString("AFPViewer.Outline.ExtractObjectData.ErrorInImageIO"));
    }

  }

  /**
   * Collects font files and an optional preview image, then saves either the preview as PNG or the
   * font data stream whose extension matches the chosen file.
   */
  private void extractFont(AFPObjectNode objectNode, String objectName) {

    Shell shell = Display.getCurrent().getActiveShell();
    File destination = new File(objectName);

    // The handler owns the collected input streams, and closing it here releases them after the
    // copy or on any early return.
    try (CollectFontHandler collectFontHandler = new CollectFontHandler()) {

      // collect the font data
      new AFPExtractFontsWorker(objectNode.newAFPProcessor(), collectFontHandler).run();

      // sanity check
      if (collectFontHandler.mUniqueFontName == null) {
        if (collectFontHandler.mException != null) {
          FileDialogUtils.handleSaveError(getClass(), shell, destination, collectFontHandler.mException);
        } else {
          FileDialogUtils.handleSaveError(getClass(), shell, destination,
            Messages.getString("AFPViewer.Outline.ExtractFont.ErrorNoFontFound"));
        }
        return;
      }

      // give the user file dialog
      FileDialog fileDialog = makeSaveDialogExtractFont(collectFontHandler.mUniqueFontName, collectFontHandler);
      File chosenFile = FileDialogUtils.showFileDialogIncludingOverwrite(shell, fileDialog);
      if (chosenFile == null)
        return;
      destination = chosenFile;

      // find extension
      String extension = FilenameUtils.getExtension(destination.getName()).toLowerCase(Locale.ROOT);

      if (Objects.equals(extension, "png")) {

        if (!DeterministicImageIOWrapper.write(collectFontHandler.mPreview, "png", destination)) {
          throw new IllegalStateException("Save preview failed for an unknown reason.");
        }

      } else {

        // Each stream is copied once; its data comes from the single worker run above.
        InputStream dataIn = collectFontHandler.mMapExtensionToDataStreams.get(extension);
        if (dataIn == null) {
          throw new IllegalStateException("No font data available for extension \"" + extension + "\".");
        }
        try (OutputStream out = new FileOutputStream(destination)) {
          StreamUtilities.copy(dataIn, out);
        }
      }

    } catch (Exception e) {
      FileDialogUtils.handleSaveError(getClass(), shell, destination, e);
    }
  }

  /**
   * Filters follow the map's insertion order, so if "ttf" then "afm" were delivered, the dialog
   * lists "*.ttf", "*.afm", then "*.png" when a preview exists, then "*.*".
   */
  private FileDialog makeSaveDialogExtractFont(String fontName, CollectFontHandler collectFontHandler) {

    Shell shell = Display.getCurrent().getActiveShell();

    // offer all extensions and a PNG
    List<String> filterNames = new ArrayList<>();
    List<String> filterExtensions = new ArrayList<>();

    for (String extension : collectFontHandler.mMapExtensionToDataStreams.keySet()) {
      filterNames.add(Messages.format("AFPViewer.SaveDialog.FileTypeGeneric", extension.toUpperCase(Locale.ROOT), extension));
      filterExtensions.add("*." + extension);
    }

    if (collectFontHandler.mPreview != null) {

      // allow preview
      filterNames.add(Messages.getString("AFPViewer.SaveDialog.FileTypePreviewImage"));
      filterExtensions.add("*.png");
    }
    
    filterNames.add(Messages.getString("AFPViewer.SaveDialog.FileTypeAll"));
    filterExtensions.add("*.*");

    FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
    fileDialog.setFilterNames(filterNames.toArray(new String[filterNames.size()]));
    fileDialog.setFilterExtensions(filterExtensions.toArray(new String[filterExtensions.size()]));
    fileDialog.setFileName(fontName);

    return fileDialog;
  }

  /**
   * Resolves the selection completely, including loading a resource's object, each time it is
   * called.
   */
  public void update() {
    // enable this action if exactly one supported object is selected
    setEnabled(extractSupportedObjectFromSelection() != null);
  }

  private String deriveNameFromSelection() {

    IStructuredSelection selection = (IStructuredSelection) mOutlinePage.getSelection();
    return AFPOutlineSelectionUtils.deriveNameFromSelection(selection);
  }

  /**
   * Returns an object only for a single selected object node whose own type ID, or that of the
   * object loaded from a selected resource, is in SUPPORTED_TYPE_IDS; any other case gives null.
   */
  private AFPObjectNode extractSupportedObjectFromSelection() {
    
    IStructuredSelection selection = (IStructuredSelection) mOutlinePage.getSelection();
    // A multiple selection or an empty one yields null below, so the action is disabled in both
    // cases.
    List<AFPNode> selectedNodes = AFPOutlineSelectionUtils.selectionToNodeList(selection);
    
    if (selectedNodes.size() != 1) {
      // not exactly one node was selected 
      return null;
    }

    // only one node was selected
    AFPNode selectedNode = selectedNodes.get(0);

    if (!(selectedNode instanceof AFPObjectNode)) {
      // the one selected node is not an object node
      return null;
    }

    // get the object node
    AFPObjectNode objectClone = ((AFPObjectNode) selectedNode).clone();

    if (objectClone.getTypeID() == 13871310) {
      // the selected node is resource node, load the object from the resource
      try {
        // A failure to load the resource's object is treated like an unsupported selection: run
        // does nothing and update disables the action.
        objectClone = AFPBoxDOMWrapperUtil.extractResourceObject(objectClone);
      } catch (IOException e) {
        return null;
      }
    }

    if (SUPPORTED_TYPE_IDS.contains(objectClone.getTypeID())) {
      return objectClone;
    }

    // neither a resource with supported object nor a supported object is selected
    return null;
  }

  /**
   * Keeps every decoded image so extractImage can reject objects yielding none or more than one.
   */
  private static final class CollectImagesHandler implements AFPExtractImagesHandler {

    // collect all images from the object
    public final List<BufferedImage> mImages = new ArrayList<>();

    @Override
    public void beginNamedPageGroup(String name) throws IOException {
      throw new IllegalStateException("This should not happen.");
    }

    @Override
    public void endNamedPageGroup() throws IOException {
      throw new IllegalStateException("This should not happen.");
    }

    @Override
    public void beginResource(String name, ResourceObjectTypeTriplet.ResourceObjectType resourceObjectType) throws IOException {
      throw new IllegalStateException("This should not happen.");
    }

    @Override
    public void endResource() throws IOException {
      throw new IllegalStateException("This should not happen.");
    }

    @Override
    public void beginPage(String pageName) throws IOException {
      throw new IllegalStateException("This should not happen.");
    }

    @Override
    public void endPage() throws IOException {
      throw new IllegalStateException("This should not happen.");
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * The only callback that records data; images are kept in delivery order.
     */
    @Override
    public void afpImage(BufferedImage image) throws IOException {
      mImages.add(image);
    }

    @Override
    public void imageFile(String mimeType, InputStream imageData) throws IOException {
      throw new IllegalStateException("This image should be handled as object container.");
    }

  }

  /**
   * Records what the font worker delivers across callbacks; the later callback overwrites the font
   * name, preview and exception, while streams accumulate per extension.
   */
  private static final class CollectFontHandler implements AFPExtractFontsHandler, Closeable {

    public String mUniqueFontName = null;
    public BufferedImage mPreview = null;
    public Map<String, InputStream> mMapExtensionToDataStreams = new LinkedHashMap<>();
    public AFPException mException = null;

    /**
     * Painting callbacks are ignored because only preview images and font files are saved.
     */
    @Override
    public void paintFont(String uniqueFontName, AFPPaintFont paintFont) throws IOException {
    }

    @Override
    public void preview(String uniqueFontName, BufferedImage bufferedImage) throws IOException {
      this.mUniqueFontName = uniqueFontName;
      this.mPreview = bufferedImage;
    }

    @Override
    public void fontFile(String uniqueFontName, String ext, InputStream in) throws IOException {
      this.mUniqueFontName = uniqueFontName;
      // A second file with the same extension replaces the earlier stream in the map, and the
      // replaced stream is no longer closed by close.
      this.mMapExtensionToDataStreams.put(ext, in);
    }

    @Override
    public void exception(String uniqueFontName, AFPException exception) throws IOException {
      this.mException = exception;
    }

    /**
     * Closes every stored stream, including those the user did not choose to save.
     */
    @Override
    public void close() throws IOException {
      for (InputStream in : mMapExtensionToDataStreams.values()) {
        in.close();
      }
    }
  }

}
