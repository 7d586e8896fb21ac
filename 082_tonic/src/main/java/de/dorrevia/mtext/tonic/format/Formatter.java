package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfigurationFacade;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.view.DocumentView;

/**
 * A formatter lays out a Tonic document into a view tree of pages. Instances are created by the
 * {@link FormatterFactory} for one formatting session.
 */
public interface Formatter {

  /**
   * Formats the given document.
   *
   * @param document the document to format
   * @param eventListener listener that is told about created, reused and split views, or {@code null}
   * @param previousResult the result of the previous formatting whose views may be reused, or {@code null}
   * @return the view of the formatted document
   */
  DocumentView format(Document document, FormatterEventListener eventListener, DocumentView previousResult)
      throws FormatterException;

  /**
   * Formats a preview of a model into a region of the given size.
   */
  DocumentView formatModelPreview(Root document, PartRef model, AbstractPartInstance instance, String region,
      int width, int height, int horizontalMargin, int verticalMargin) throws FormatterException;

  void updateConfiguration(FormatterConfiguration configuration);

  FormatterConfigurationFacade getConfiguration();

  ReformatManager getReformatManager();

  void clearResponsiveContext();

  boolean isStillMatchingResponsiveContext();

  TonicFormatter.ParIdProvider getParIdProvider();
}
