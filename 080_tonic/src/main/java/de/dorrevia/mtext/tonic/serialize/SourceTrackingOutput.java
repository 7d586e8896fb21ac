package de.dorrevia.mtext.tonic.serialize;

import java.util.List;

/**
 * Additional interface to be supported by an Output if source tracking is to be performed.
 * Note that source tracking is only available if it has been enabled before by calling
 * {@link #enableSourceTracking(SourceTrack)}.
 * If source tracking is to be written by a Serializer, this interface should be preferred
 * over the plain Output, because the source tracking is based on XML comments before and
 * after the elements to be serialized.
 */
public interface SourceTrackingOutput extends Output
{
  /**
   * Enable source tracking for the next elements to be written to this Output.
   * 
   * @param sourceTrack
   */
  void enableSourceTracking(SourceTrack sourceTrack);

  /**
   * Disable the current source tracking.
   * The last enabled SourceTrack is then no longer updated.
   */
  void disableSourceTracking();

  /**
   * The default methods below treat a non-null result as tracking being active. With null they
   * write only the elements and no comments.
   */
  SourceTrack getSourceTrack();

  void writeComments(List<XMLComment> comments) throws SerializationException;

  /**
   * Called by Serializers to write comments und prepare writing the start element.
   * 
   * @param elementName
   * @param info
   * @throws SerializationException
   */
  default void writeStartElementWithComments(String elementName, SourceTrack.Info info) throws SerializationException
  {
    // Before-start comments come ahead of the start tag, so they stay outside the element.
    if (getSourceTrack() != null && info != null)
    {
      // write comments for the start tag
      writeComments(info.getCommentsBeforeStartElement());
    }
    writeStartElement(elementName);
  }

  /**
   * Called by Serializers to write comments und to finish writing the end element.
   * 
   * @param info
   * @throws SerializationException
   */
  default void writeEndElementWithComments(SourceTrack.Info info) throws SerializationException
  {
    // The order matters: before-end comments go inside the element, then the end tag, then
    // after-end comments outside it.
    if (getSourceTrack() != null && info != null)
    {
      // write comments which belong before the end element
      writeComments(info.getCommentsBeforeEndElement());  
    }
    writeEndElement();
    if (getSourceTrack() != null && info != null)
    {
      // write comments that belong behind the end element
      writeComments(info.getCommentsAfterEndElement());  
    }
  }

  /**
   * Called by Serializers to write comments after the start element.
   * 
   * @param info
   * @throws SerializationException
   */
  default void writeCommentsAfterStartElement(SourceTrack.Info info) throws SerializationException
  {
    if (getSourceTrack() != null && info != null)
    {
      writeComments(info.getCommentsAfterStartElement());  
    }
  }

  /**
   * Lets serializers pass any Output. A plain Output gets just the element, and info is ignored.
   */
  static void writeStartElement(Output output, String elementName, SourceTrack.Info info) throws SerializationException
  {
    if (output instanceof SourceTrackingOutput)
    {
      SourceTrackingOutput sourceTrackingOutput = (SourceTrackingOutput) output;
      sourceTrackingOutput.writeStartElementWithComments(elementName, info);
    }
    else
    {
      output.writeStartElement(elementName);
    }
  }

  static void writeEndElement(Output output, SourceTrack.Info info) throws SerializationException
  {
    if (output instanceof SourceTrackingOutput)
    {
      SourceTrackingOutput sourceTrackingOutput = (SourceTrackingOutput) output;
      if (info != null)
      {
        // Comments of unmatched children are written before the before-end comments and the end
        // tag, so they stay inside this element.
        info.writeUnprocessedChildrenComments(sourceTrackingOutput);
      }
      sourceTrackingOutput.writeEndElementWithComments(info);
    }
    else
    {
      output.writeEndElement();
    }
  }
}
