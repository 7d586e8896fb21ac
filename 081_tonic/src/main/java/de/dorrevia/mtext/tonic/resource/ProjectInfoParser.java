/*
 * Turns a project definition written as XML text into a ProjectInfo. parse resets the result and
 * the reference list, then walks the XML through a DOMInput. It hands each element's type and text
 * to a chain of Element objects, whose processor records PROJECT texts as referenced projects and
 * NAME text as the project name. The collected references are set on the result after the walk
 * ends. Because the result, the reference list and the current element live in fields, one
 * instance must not parse two inputs at the same time.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.XMLParser;

import de.dorrevia.mtext.docstore.provider.Element;
import de.dorrevia.mtext.docstore.provider.ElementProcessor;
import de.dorrevia.mtext.docstore.provider.ElementType;
import de.dorrevia.mtext.resource.ProjectInfo;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for project info.
 */
public class ProjectInfoParser {
  private ProjectInfo mProjectInfo = null;
  private final List<String> mReferencedProjects = new ArrayList<String>();
  private Element mCurrent;
  private final ElementProcessor mElementProcessor = new ElementProcessorImpl();

  public ProjectInfoParser() {
  }

  /**
   * Implementation of an element processor for the main project elements.
   */
  private class ElementProcessorImpl implements ElementProcessor {
    @Override
    public void process(ElementType elementType, String elementText) {
      // Empty texts are skipped, so an empty PROJECT element adds no reference and an empty NAME
      // keeps any earlier name.
      if (elementText.length() > 0) {
        switch (elementType) {
        case PROJECT:
          mReferencedProjects.add(elementText);
          break;
        case NAME:
          mProjectInfo.setName(elementText);
          break;
        default:
          break;
        }
      }
    }
  }

  public ProjectInfo parse(String inputString) throws SerializationException {
    // Null or empty input returns null before any field is touched.
    if (inputString == null || inputString.length() == 0) {
      return null;
    }
    mProjectInfo = new ProjectInfo();
    mReferencedProjects.clear();
    Document projectDom = XMLParser.parse(inputString);
    Input input = new DOMInput(projectDom);
    loadProjectInfo(input);
    // The references are copied into an array here, because the next parse clears
    // mReferencedProjects.
    mProjectInfo.setReferencedProjects(mReferencedProjects.toArray(new String[mReferencedProjects.size()]));
    return mProjectInfo;
  }

  private void loadProjectInfo(Input input) throws SerializationException {
    String text = null;
    while (input.hasNext()) {
      if (input.next() == Input.Event.START_ELEMENT) {
        // The enclosing element's type is read before the new element starts, so fromElementName
        // resolves the new name in the context of its parent.
        ElementType type = mCurrent == null ? null : mCurrent.getElementType();
        // text keeps the text of the latest start element, and any other event ends the current
        // element with that text.
        text = input.getElementText();
        mCurrent = Element.start(mElementProcessor, ElementType.fromElementName(type, input.getElementName()),
            mCurrent);
      } else {
        mCurrent = mCurrent.end(text);
      }
    }
  }
}
