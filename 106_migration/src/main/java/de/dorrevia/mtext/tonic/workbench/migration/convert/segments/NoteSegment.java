/*
 * Gathers the paragraph segments of one footnote or endnote and builds it in two places:
 * buildInside puts a NoteRef marker into a span where the note is referenced, and buildBody
 * creates the Note with its paragraphs inside a container part. Both use the same mId, which is
 * what ties the marker to its body.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;

import java.util.ArrayList;

public class NoteSegment implements ParContainer
{
  private final String                   mId;
  private final ArrayList<ParSegment>    mParSegments = new ArrayList<>();

  private final NoteType                 mType;

  public NoteSegment( NoteType type, String number, String id )
  {
    if( number.equals("auto"))
    {
      number = null;
    }

    mType = type;
    mId = id;

  }

  /**
   * Maps the editor note type to the document model's type; any value other than foot or end note
   * yields null, which buildBody then passes to setType.
   */
  public static NoteType convertNoteType( de.dorrevia.mtext.editor.model.NoteType type )
  {
    switch( type )
    {
    case FOOT_NOTE:
      return NoteType.FOOTNOTE;
    case END_NOTE:
      return NoteType.ENDNOTE;
    default:
      return null;
    }
  }

  @Override
  public void addParSegmentToCurrentCell( ParSegment parSegment )
  {
    mParSegments.add( parSegment );

  }

  public String getId()
  {
    return mId;
  }

  void buildInside( Span span )
  {
    NoteRef.Builder noteRefBuilder = NoteRef.builder( span );
    noteRefBuilder.setId( mId  );
    noteRefBuilder.build();
  }

  public void buildBody( ContainerPart containerPart )
  {
    Note.Builder noteBodyBuilder = Note.builder( containerPart );
    noteBodyBuilder.setId( mId  );
    for( ParSegment parSegment : mParSegments )
    {
      // Paragraphs are built into the note instance before build() finishes it, so they become
      // children of this note body.
      parSegment.build( (ContainerElement) noteBodyBuilder.getBuiltInstance() );
    }
    noteBodyBuilder.setType( mType  );

    noteBodyBuilder.build();
  }
}
