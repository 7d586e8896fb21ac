package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.format.FormatterException;

/**
 * Provider for views used by the model to format nested static sections.
 */
public interface StaticSectionViewProvider {
   /**
    * Return document view for given inner static document uri.
    * 
    * @param staticSectionUri
    *           uri of the static section
    * @param isFirstModel
    *           is static section to be formatted the first of his uri?
    * @return view to use to format static section
    * @throws FormatterException
    *            exception during preparing view.
    */
   DocumentView getStaticSectionDocumentView(String staticSectionUri, boolean isFirstModel) throws FormatterException;
}
