/*
 * A single content-assist entry for a style attribute: it inserts the given text, puts the cursor
 * after it and looks up a localized label through Messages.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.workbench.common.Messages;

import org.eclipse.jface.fieldassist.IContentProposal;

public class StylePropertyProposal
  implements IContentProposal
{
  private String mContent = "";
  private String mLabel = null;

  public StylePropertyProposal( String content, String label)
  {
    mContent = content;
    mLabel = label;
  }

  public StylePropertyProposal( String content)
  {
    mContent = content;
  }

  public String getContent()
  {
    return mContent;
  }

  /**
   * The cursor lands at the end of the inserted text; for "Title" that is position 5.
   */
  public int getCursorPosition()
  {
    return mContent.length();
  }

  public String getLabel()
  {
    // Label keys follow "StyleView.<name>Property", so "Title" looks up "StyleView.TitleProperty".
    String name = "StyleView." + mContent + "Property";
    
    // With a serialized name given, the key built from the content wins if it is defined;
    // otherwise the key built from the serialized name is used instead.
    if(mLabel!=null)
    {
      if(Messages.isDefined( name)) { return Messages.getString( name); }
      
      name = "StyleView." + mLabel + "Property";
      
      return Messages.getString( name);
    }
    
    return Messages.getString( name);
  }

  public String getDescription()
  {
    return null;
  }
}
