/*
 * Turns the current text or image selection into a detached DOM subtree and back.
 * extractFromSelection copies the selected elements under a new root part chosen by the first
 * element's kind; extractFavouriteFromSelection writes that root as indented XML and records its
 * class simple name; getElementsFromFavourite uses that name to pick the class the XML is read
 * back as. A step that finds nothing or fails yields null.
 */
package de.dorrevia.mtext.tonic.editor.favourite;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.editor.controller.AbstractClipboardManager;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionHandler;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputProvider;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class FavouritesManager {

  private static final Logger LOGGER = StaticLoggerFactory.getLogger(AbstractClipboardManager.class);

  /**
   * Maps stored root type names to the classes they are read as; a name missing here makes
   * getElementsFromFavourite return null.
   */
  private static Map<String, Class> mStringToClassMap = new HashMap<String, Class>();

  static {
    mStringToClassMap.put("ParPart", ParPart.class);
    mStringToClassMap.put("ContainerPart", ContainerPart.class);
    mStringToClassMap.put("TablePart", TablePart.class);
    mStringToClassMap.put("SectionPart", SectionPart.class);
    mStringToClassMap.put("DocumentPart", DocumentPart.class);
  }

  /**
   * The controller supplies the selection handler and document; the clipboard manager supplies a
   * selected image, if any.
   */
  private Controller mController;
  private AbstractClipboardManager mClipboardManager;

  public FavouritesManager(Controller controller, AbstractClipboardManager clipboardManager) {
    mController = controller;
    mClipboardManager = clipboardManager;
  }

  /**
   * Returns null when nothing is selected, no root kind matches, or writing fails; the stored root
   * type is the copy's class simple name, later looked up in the map.
   */
  public FavouriteData extractFavouriteFromSelection() {
    Element domCopy = extractFromSelection();
    if (domCopy != null) {
      StringAppender writer = new StringAppender();
      Output output = new IndentedXMLStringOutput(writer);
      try {
        new Writer().write(domCopy, output);
      } catch (SerializationException e) {
        LOGGER.warn("Failed to write favourite data.", e);
        return null;
      }
      return new FavouriteData(writer.toString(), domCopy.getClass().getSimpleName());
    }
    return null;
  }

  public Element extractFromSelection() {
    TextSelectionHandler textSelectionHandler = mController.getTextSelectionHandler();
    Document document = textSelectionHandler.getController().getDocument();
    TextSelection textSelection = textSelectionHandler.getTextSelection();
    AbstractImage image = mClipboardManager.getImage();
    ElementList<Element> selectedDom = null;
    if (textSelection == null && image == null) {
      return null;
    }
    FavouritesDOMExtractor favouritesDOMExtractor = new FavouritesDOMExtractor(mController);
    try {
      // A selected image takes precedence over any text selection.
      if (image != null) {
        selectedDom = favouritesDOMExtractor.extractImageSelection(image);
      } else {
        selectedDom = favouritesDOMExtractor.extractSelection(document, textSelection);
      }
    } catch (DOMVisitorException e) {
      // A failed extraction is logged and leaves selectedDom null, so the method returns null
      // below.
      LOGGER.warn(e.getMessage(), e);
    }

    if (selectedDom == null || selectedDom.isEmpty()) {
      return null;
    }

    // the root part type depends on the kind of the first selected element
    Part.Builder rootBuilder = null;
    Element firstSelectedElement = selectedDom.get(0);

    // The checks run in this order and the first match wins; a first element of none of these
    // kinds makes the method return null.
    if (firstSelectedElement instanceof ParChild) {
      rootBuilder = ParPart.builder(null);
    } else if (firstSelectedElement instanceof ContainerChild) {
      rootBuilder = ContainerPart.builder(null);
    } else if (firstSelectedElement instanceof TableChild) {
      rootBuilder = TablePart.builder(null);
    } else if (firstSelectedElement instanceof SectionChild) {
      rootBuilder = SectionPart.builder(null);
    } else if (firstSelectedElement instanceof DocumentChild) {
      rootBuilder = DocumentPart.builder(null);
    }

    if (rootBuilder != null) {
      Element domCopy = (Element) rootBuilder.build();
      // Every selected element is cloned with the new root as parent, even if its kind differs
      // from the first one's; each is cast to AbstractVisitableParent, which it must be.
      for (Element domChild : selectedDom) {
        ((AbstractVisitableParent) domChild).clone(domCopy);
      }
      return domCopy;
    }
    return null;
  }

  public Part getElementsFromFavourite(FavouriteData favouriteData) {
    // The pushed handler ignores uncategorized exceptions reported while reading; it is pushed
    // before the try so that the pop in finally always matches it.
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector() {
      @Override
      public void handleUncategorizedException(Exception e) {
        // if we fail to read something here, we go on...
      }
    });
    try {
      String rootTypeString = favouriteData.getRootType();
      Class rootTypeClass = mStringToClassMap.get(rootTypeString);
      // An unknown root type returns null before any parsing, and the finally block still pops the
      // handler.
      if (rootTypeClass == null) {
        return null;
      }
      Input input = InputProvider.create(favouriteData.getSerializedDom());
      Reader reader = new Reader();
      Part dom = (Part) reader.read(input, rootTypeClass);
      return dom;
    } catch (SerializationException e) {
      LOGGER.warn("Failed to read favourite data.", e);
    } finally {
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
    return null;
  }
}
