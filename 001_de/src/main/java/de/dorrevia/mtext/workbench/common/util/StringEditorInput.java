package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.ReaderInputStream;

import java.io.InputStream;
import java.io.StringReader;

import org.eclipse.core.runtime.CoreException;

/**
 * Class representing a string as editor-input.
 */
public class StringEditorInput extends MemoryBasedEditorInput
{
  // The string defined as input
  private String mInputString;
  /**
   * Protected, so subclasses can change the read-only state after construction.
   */
  protected boolean mReadOnly;
  
  /**
   * Creates a string-editor-input with the passed static name and input-string.
   * @param name the name of the editor-input.
   * @param inputString the requested input-string.
   */
  public StringEditorInput(String name, String inputString)
  {
    // Inputs built with this constructor are editable.
    this(name, inputString, false);
  }
  
  /**
   * Creates a string-editor-input with the passed static name and input-string.
   * @param name the name of the editor-input.
   * @param inputString the requested input-string.
   * @param readOnly whether the editor-input is read-only.
   */
  public StringEditorInput(String name, String inputString, boolean readOnly)
  {
    // The name serves as both constructor arguments of the base class.
    super(name, name);
    mInputString = inputString;
    mReadOnly = readOnly;
  }
  
  /**
   * Returns the string of this input as input-stream.
   * @return the input stream for the input as eclipse-resource-type.
   */
  @Override
  public InputStream getContents() throws CoreException
  {
    // Read from the content-string.
    StringReader stringReader = new StringReader(mInputString);
    // A new stream over the string is returned on every call, so each reader starts at the
    // beginning. Characters are encoded as UTF-8 bytes.
    ReaderInputStream inputStream = new ReaderInputStream(stringReader, "UTF-8");
    return inputStream;
  }
  
  /**
   * Returns true if the editor should be read-only.
   * @return true if the content is read-only.
   */
  @Override
  public boolean getReadOnly()
  {
    return mReadOnly;
  }
}
