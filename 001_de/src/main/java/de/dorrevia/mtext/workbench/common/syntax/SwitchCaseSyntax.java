package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import lombok.SneakyThrows;

//-----------------------------------------------------------------------------
/** The switch/case statement syntax implementation.
 * 
 * This syntax composite consists of a switch atom followed by a set of case
 * blocks and an optional default branch. The switch atom defines the expression
 * that is matched against the expression of each case block.
 * 
 */
public class SwitchCaseSyntax extends BlockCommandSyntax
  {
  private AtomSwitchSyntax mSwitch;

  private CaseDefaultSyntax mCaseDefaultSyntax;

  //---------------------------------------------------------------------------
  public SwitchCaseSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomSwitchSyntax switchSyntax)
    {
    // addChild runs childAdded, which stores mSwitch and takes over the atom's snippet.
    super(parent, sourceCode, 0);
    addChild(switchSyntax);
    }

  //---------------------------------------------------------------------------
  public SwitchCaseSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomSwitchSyntax switchSyntax)
    {
    super(parent, snippet, 0);
    addChild(switchSyntax);
    mCaseDefaultSyntax = null;
    }
  
  //---------------------------------------------------------------------------
  @Override
  protected void childAdded(ISyntaxElement command)
    {
    if (command instanceof AtomSwitchSyntax)
      {
      // Only one switch atom is kept, so a new one replaces the old. mSwitch is assigned only
      // after remove, because childRemoved clears mSwitch.
      if (mSwitch != null)
        remove(mSwitch, true);
      
      mSwitch = (AtomSwitchSyntax)command;
      transferSnippet(command);
      }
    else if (command instanceof CaseDefaultSyntax)
      {
      // A later default branch replaces the reference without removing the earlier one from the
      // children.
      mCaseDefaultSyntax = (CaseDefaultSyntax)command;
      }
    }
  
  //---------------------------------------------------------------------------
  @Override
  protected void childRemoved(ISyntaxElement command)
    {
    // Clearing goes by type, so removing any switch atom or default branch clears the stored
    // reference.
    if (command instanceof AtomSwitchSyntax)
      {
      mSwitch = null;
      }
    else if (command instanceof CaseDefaultSyntax)
      {
      mCaseDefaultSyntax = null;
      }
    }
  
  @Override
  @SneakyThrows
  public Object clone()
    {
    // super.clone leaves mSwitch pointing at the original's child. It is re-pointed to the clone's
    // child at the same index, which relies on the clone keeping the child order.
    SwitchCaseSyntax result = (SwitchCaseSyntax)super.clone();
    if (mSwitch != null)
      result.mSwitch = (AtomSwitchSyntax)result.getChild(indexOf(mSwitch));
    
    return result;
    }
  
  //---------------------------------------------------------------------------
  /** Returns the default branch of this composite syntax object.
   * 
   * @return The default branch or <code>null</code> if there is none
   */
  public CaseDefaultSyntax getCaseDefault()
    {
    return mCaseDefaultSyntax;
    }
  
  //---------------------------------------------------------------------------
  /** This method does not do anything as a switch-case statement being defined
   * with this syntax shall not be sorted.
   * 
   * @see de.dorrevia.mtext.util.source.impl.AbstractSourceComposite#sort()
   */
  @Override
  public void sort()
  	{
  	// Keeps the children in source order, with the switch atom ahead of the case blocks.
  	return;
  	}
  
  //---------------------------------------------------------------------------
  /** Returns the switch atom command for this switch-case syntax.
   */
  public AtomSwitchSyntax getSwitch()
    {
    return mSwitch;
    }

  }
