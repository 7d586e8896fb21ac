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

/**
 * The manager giving access to the currently selected favourite elements.
 * 
 */
public class FavouritesManager {
	/**
	 * The logger for the {@link AbstractClipboardManager} class.
	 */
	private static final Logger LOGGER = StaticLoggerFactory
			.getLogger(AbstractClipboardManager.class);
	/**
	 * The map holding the association between the root element type strings and
	 * the target classes.
	 */
	private static Map<String, Class> mStringToClassMap = new HashMap<String, Class>();
	static {
		// We need to build the string-to-class map.
		mStringToClassMap.put("ParPart", ParPart.class);
		mStringToClassMap.put("ContainerPart", ContainerPart.class);
		mStringToClassMap.put("TablePart", TablePart.class);
		mStringToClassMap.put("SectionPart", SectionPart.class);
		mStringToClassMap.put("DocumentPart", DocumentPart.class);
	}
	/**
	 * The currently valid controller.
	 */
	private Controller mController;
	/**
	 * The assigned clipboard manager.
	 */
	private AbstractClipboardManager mClipboardManager;

	/**
	 * Creates a new manager on the given controller with the given clipboard
	 * manager.
	 * 
	 * @param controller
	 *            the controller which must not be null
	 * @param clipboardManager
	 *            the clipboard manager which must not be null
	 */
	public FavouritesManager(final Controller controller,
			final AbstractClipboardManager clipboardManager) {
		mController = controller;
		mClipboardManager = clipboardManager;
	}

	/**
	 * Extracts the selected favourite information as {@link FavouriteData}
	 * object.
	 * 
	 * @return the {@link FavouriteData} object for the selected content or null
	 *         if none could be found
	 */
	public FavouriteData extractFavouriteFromSelection() {
		// Returns null when nothing is selected or writing fails. A write failure is only logged.
		final Element domCopy = extractFromSelection();
		final StringAppender appender;
		final Output favouriteOutput;
		final Writer writer;
		FavouriteData favouriteData;

		if (domCopy != null) {
			appender = new StringAppender();
			favouriteOutput = new IndentedXMLStringOutput(appender);
			try {
				writer = new Writer();
				writer.write(domCopy, favouriteOutput);
				// The root type is the wrapper's simple class name. It must stay a key of
				// mStringToClassMap, or getElementsFromFavourite returns null for this favourite.
				favouriteData = new FavouriteData(appender.toString(),
						domCopy.getClass().getSimpleName());
				return favouriteData;
			} catch (SerializationException except) {
				LOGGER.warn("Failed to write favourite data.", except);
			}
		}
		return null;
	}

	/**
	 * Extracts the selected elements from the DOM of the configured assigned
	 * controller.
	 * 
	 * @return the selected DOM or null if nothing selected or the selection
	 *         could not be extracted
	 */
	public Element extractFromSelection() {
		final TextSelectionHandler textSelectionHandler = mController
				.getTextSelectionHandler();
		final Document document = textSelectionHandler.getController().getDocument();
		final TextSelection textSelection = textSelectionHandler.getTextSelection();
		final AbstractImage image = mClipboardManager.getImage();
		final FavouritesDOMExtractor favouritesDOMExtractor;
		ElementList<Element> selectedDom = null;
		Part.Builder builder = null;
		Element domCopy;
		Element firstSelectedElement;

		if (textSelection == null && image == null) {
			// No text selected.
			return null;
		}

		// We want to create a full copy of the selected DOM.
		favouritesDOMExtractor = new FavouritesDOMExtractor(mController);
		try {
			// An image selection takes precedence over a text selection.
			if (image != null) {
				// An image is selected -> extract the image.
				selectedDom = favouritesDOMExtractor.extractImageSelection(image);
			} else {
				// Some text selection -> extract the related DOM from the
				// selection.
				selectedDom = favouritesDOMExtractor.extractSelection(document,
						textSelection);
			}
		} catch (DOMVisitorException except) {
			// A failed extraction leaves selectedDom null, so the method returns null.
			LOGGER.warn(except.getMessage(), except);
		}
		if (selectedDom != null && !selectedDom.isEmpty()) {
			// Try to figure out the correct copy wrapper for the selected DOM.
			firstSelectedElement = selectedDom.get(0);
			// Only the first selected element decides the wrapper type, and the first matching
			// check wins. If none matches, builder stays null and the method returns null.
			if (firstSelectedElement instanceof ParChild) {
				builder = ParPart.builder(null);
			} else if (firstSelectedElement instanceof ContainerChild) {
				builder = ContainerPart.builder(null);
			} else if (firstSelectedElement instanceof TableChild) {
				builder = TablePart.builder(null);
			} else if (firstSelectedElement instanceof SectionChild) {
				builder = SectionPart.builder(null);
			} else if (firstSelectedElement instanceof DocumentChild) {
				builder = DocumentPart.builder(null);
			}
			if (builder != null) {
				domCopy = (Element) builder.build();
				// Every selected element is cloned under the new wrapper, not only the first. Each
				// one is assumed to be an AbstractVisitableParent.
				for (Element domChild : selectedDom) {
					((AbstractVisitableParent) domChild).clone(domCopy);
				}
				return domCopy;
			}
		}
		return null;
	}

	/**
	 * The method returns an instance of the serialized favourite data.
	 * 
	 * @param favouriteData
	 *            an instance of {@link FavouriteData} which contains the
	 *            serialized data string and the root type of the root element
	 * @return the DOM element or null if it could not be read
	 */
	public Part getElementsFromFavourite(final FavouriteData favouriteData) {
		final String rootTypeString;
		final Class rootTypeClass;
		final Input input;
		final Reader reader;
		final Part dom;
		final ContextRegistry registry;

		registry = ContextRegistry.getInstance();
		// The pushed collector ignores uncategorized exceptions while reading. It is pushed before
		// the try so that the finally pops it on every exit, including the early null return for
		// an unknown root type.
		registry.push(ContextExceptionHandler.class,
				new ContextExceptionCollector() {
					@Override
					public void handleUncategorizedException(Exception except) {
					}
				});
		try {
			rootTypeString = favouriteData.getRootType();
			rootTypeClass = mStringToClassMap.get(rootTypeString);
			if (rootTypeClass == null) {
				// The root type class is unknown -> the favourite can't be
				// inserted.
				return null;
			}
			input = InputProvider.create(favouriteData.getSerializedDom());
			reader = new Reader();
			// The cast assumes each class in mStringToClassMap reads as a Part.
			dom = (Part) reader.read(input, rootTypeClass);
			return dom;
		} catch (SerializationException except) {
			LOGGER.warn("Failed to read favourite data.", except);
		} finally {
			registry.pop(ContextExceptionHandler.class);
		}
		return null;
	}
}
