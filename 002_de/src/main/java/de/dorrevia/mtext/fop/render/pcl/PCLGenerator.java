package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.fop.render.UnsupportedValueException;
import de.dorrevia.mtext.afpbox.color.awt.BinaryColorModel;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLAlphanumericIDCommand;
import de.dorrevia.mtext.fop.pcl.command.PCLCommand;
import de.dorrevia.mtext.fop.pcl.command.PCLDuplexModeSelection;
import de.dorrevia.mtext.fop.pcl.command.PCLNumOfCopiesSelection;
import de.dorrevia.mtext.fop.pcl.command.PCLOutputTraySelection;
import de.dorrevia.mtext.fop.pcl.command.PCLPageSideSelection;
import de.dorrevia.mtext.fop.pcl.command.PCLPaperSourceSelection;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLDefineLabelTerminator;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLLabel;
import de.dorrevia.mtext.fop.render.OutOfRangeException;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;

import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.fop.render.pcl.PCLPrintEnvironment;
import org.apache.fop.render.pcl.PCLRenderingUtil;

/**
 * This class extends the PCL generator of the PCL renderer by features that are
 * not supported by it. The features are</br>
 * - number of copies</br>
 * - duplex mode (= number of paper sides)</br>
 * - paper source</br>
 * - output tray</br>
 * - HPGL commands (only a portion of the supported HPGL commands)<br/>
 * Furthermore, this class defines the default character set (= codepage).
 */
public class PCLGenerator extends org.apache.fop.render.pcl.PCLGenerator
{
  /**
   * The default codepage used for rendering texts.
   */
  private static final PCLCodepage DEFAULT_CODEPAGE = PCLCodepage.ISO8859_1;

  /**
   * The document handler.
   */
  private PCLDocumentHandler mDocumentHandler;

  /**
   * The document status.
   */
  private PCLStatus mDocumentStatus;

  /**
   * The current stream status.
   */
  private PCLStatus mStreamStatus;

  /**
   * True if the standard font is selected in the PCL stream.
   */
  private boolean mHpglStandardFontSelected = true;

  /**
   * The HPGL define label terminator.
   */
  private HPGLDefineLabelTerminator mLabelTerminator = new HPGLDefineLabelTerminator();

  /**
   * The constructor.
   * @param handler the document handler
   * @param out the output stream
   * @param maxResolution the max. supported raster resolution
   * @param pclUtil the PCL rendering utils
   * @param printEnvironment the PCL print environment
   */
  public PCLGenerator(PCLDocumentHandler handler, OutputStream out, int maxResolution,
          PCLRenderingUtil pclUtil, PCLPrintEnvironment printEnvironment)
  {
    super(out, maxResolution, pclUtil, printEnvironment);
    mDocumentHandler = handler;
    // Both statuses start from the same handler. They can only differ after a setter changes the
    // document status or a write changes the stream status.
    mDocumentStatus = new PCLStatus(handler);
    mStreamStatus = new PCLStatus(handler);
  }

  /**
   * The constructor.
   * @param handler the document handler
   * @param out the output stream
   * @param maxResolution the max. supported raster resolution
   * @param pclUtil the PCL rendering utils
   * @param currentPosition current position
   * @param rasterRes the raster resolution
   * @param printEnvironment the PCL print environment
   */
  public PCLGenerator(PCLDocumentHandler handler, OutputStream out, int maxResolution,
          PCLRenderingUtil pclUtil, Point2D currentPosition, int rasterRes,
          PCLPrintEnvironment printEnvironment)
  {
    super(out, maxResolution, pclUtil, currentPosition, rasterRes, printEnvironment);
    mDocumentHandler = handler;
    mDocumentStatus = new PCLStatus(handler);
    mStreamStatus = new PCLStatus(handler);
  }

  /**
   * Returns the text encoding name.
   * @return the text encoding name
   */
  public String getTextEncoding()
  {
    // The name is always that of the fixed default codepage. It does not depend on any codepage
    // passed to writeText.
    return DEFAULT_CODEPAGE.toString();
  }

  /**
   * Writes a string in the specified character set to the stream.
   * @param s the string
   * @param codepage the character set (= codepage)
   * @throws IOException if an I/O error occurs
   */
  public void writeText(final String s, PCLCodepage codepage) throws IOException
  {
    getOutputStream().write(codepage.encodeString(s));
  }

  /**
   * Writes an HPGL command to the stream.
   * @param command the HPGL command
   * @throws IOException if an I/O error occurs
   */
  public void writeHPGLCommand(final HPGLCommand command) throws IOException
  {
    // Every HPGL command is closed with the inherited command terminator.
    writeText(command.getCommandAsString());
    writeText(HPGL_COMMAND_TERMINATOR);
  }

  /**
   * Writes an HPGL label command to the stream.
   * @param label the HPGL label command
   * @param codepage the character set (= codepage)
   * @throws IOException if an I/O error occurs
   */
  public void writeHPGLLabelCommand(final HPGLLabel label, final PCLCodepage codepage)
    throws IOException
  {
    // The label prefix goes through writeText. The label text is encoded with the given codepage
    // and written as raw bytes, followed by the terminator bytes of mLabelTerminator.
    writeText(label.getCommandAsString());
    getOutputStream().write(codepage.encodeString(label.getText()));
    getOutputStream().write(mLabelTerminator.getTerminator());
  }

  /**
   * Resets the stream status.
   */
  public void resetStreamStatus()
  {
    // After a reset, the next selectPageSize compares the document settings with a fresh status.
    // Settings are then written again instead of being assumed present in the stream.
    mStreamStatus = new PCLStatus(mDocumentHandler);
  }

  /**
   * Sets the output tray name.
   * @param outputTray the output tray name
   * @throws UnsupportedValueException if the output tray name is not valid
   */
  public void setOutputTray(String outputTray) throws UnsupportedValueException
  {
    // The setters below change only the document status. Nothing reaches the stream until
    // selectPageSize compares it with the stream status.
    mDocumentStatus.setOutputTrayByMapper(outputTray);
  }

  /**
   * Sets the output tray mapper.
   * @param mapper the output tray mapper
   */
  public void setOutputTrayMapper(OutputTrayMapper mapper)
  {
    mDocumentStatus.setOutputTrayMapper(mapper);
  }

  /**
   * Sets the number of copies.
   * @param numberOfCopies the number of copies
   * @throws OutOfRangeException if the number of copies is not supported
   */
  public void setNumberOfCopies(Integer numberOfCopies) throws OutOfRangeException
  {
    mDocumentStatus.setNumberOfCopies(numberOfCopies);
  }

  /**
   * Sets the duplex mode.
   * @param duplexMode the duplex mode
   */
  public void setDuplexMode(DuplexMode duplexMode)
  {
    mDocumentStatus.setDuplexMode(duplexMode);
  }

  /**
   * Sets the paper source.
   * @param paperSource the paper source
   * @throws UnsupportedValueException if the paper source is not valid
   */
  public void setPaperSource(String paperSource) throws UnsupportedValueException
  {
    mDocumentStatus.setPaperSourceByMapper(paperSource);
  }

  /**
   * Sets the paper source mapper.
   * @param mapper the paper source mapper
   */
  public void setPaperSourceMapper(PaperSourceMapper mapper)
  {
    mDocumentStatus.setPaperSourceMapper(mapper);
  }

  /**
   * Sets if even or odd pages will be printed.
   * @param pageSide the page side (odd or even)
   */
  public void setPageSide(PageSide pageSide)
  {
    mDocumentStatus.setPageSide(pageSide);
  }

  /**
   * Writes the duplex mode.
   * @param duplexMode the duplex mode
   * @throws IOException if an I/O error occurs
   */
  private void writeDuplexMode(DuplexMode duplexMode) throws IOException
  {
    if (duplexMode != null)
    {
      PCLCommand cmd = new PCLDuplexModeSelection(
        mStreamStatus.translateDuplexMode(duplexMode).intValue());
      cmd.save(getOutputStream());
    }
    // The stream status is updated even for null, so later comparisons use what the stream
    // actually received.
    mStreamStatus.setDuplexMode(duplexMode);
  }

  /**
   * Writes the page side.
   * @param pageSide the page side
   * @throws IOException if an I/O error occurs
   */
  private void writePageSide(PageSide pageSide) throws IOException
  {
    if (pageSide != null)
    {
      PCLCommand cmd = new PCLPageSideSelection(
        mStreamStatus.translatePageSide(pageSide).intValue());
      cmd.save(getOutputStream());
    }
    mStreamStatus.setPageSide(pageSide);
  }

  /**
   * Writes the paper source.
   * The paper source can consist of two parts, the feeder and the media type.
   * The two parts are separated by a semicolon, the feeder is first. Both parts are optional.
   * @param paperSource the paper source
   * @throws IOException if an I/O error occurs
   */
  private void writePaperSource(String paperSource) throws IOException
  {
    // A null or empty paper source writes nothing, but it is still stored as the stream value
    // below. Examples: "4" selects source 4; "4;Plain" selects source 4 and sends "Plain" as the
    // media type; ";Plain" sends only the media type; "4;" sends only the source.
    if (paperSource != null && paperSource.length() > 0)
    {
      int index = paperSource.indexOf(";");
      if (index == -1)
      {
        // A feeder part that is not an integer makes parseInt throw NumberFormatException.
        int value = Integer.parseInt(paperSource);
        PCLCommand cmd = new PCLPaperSourceSelection(value);
        cmd.save(getOutputStream());
      }
      else
      {
        String feeder = paperSource.substring(0, index);
        if (feeder.length() > 0)
        {
          int value = Integer.parseInt(feeder);
          PCLCommand cmd = new PCLPaperSourceSelection(value);
          cmd.save(getOutputStream());
        }
        // Everything after the first semicolon is the media type, including any further
        // semicolons.
        String mediaType = paperSource.substring(index + 1, paperSource.length());
        if (mediaType.length() > 0)
        {
          PCLCommand cmd = new PCLAlphanumericIDCommand(
            PCLAlphanumericIDCommand.Operation.CODE_100, mediaType);
          cmd.save(getOutputStream());
        }
      }
    }
    mStreamStatus.setPaperSource(paperSource);
  }

  /**
   * Writes the output tray.
   * @param outputTray the output tray
   * @throws IOException if an I/O error occurs
   */
  private void writeOutputTray(Integer outputTray) throws IOException
  {
    if (outputTray != null)
    {
      PCLCommand cmd = new PCLOutputTraySelection(outputTray.intValue());
      cmd.save(getOutputStream());
    }
    mStreamStatus.setOutputTray(outputTray);
  }

  /**
   * Writes the number of copies.
   * @param numberOfCopies the number of copies
   * @throws IOException if an I/O error occurs
   * @throws OutOfRangeException if the number of copies is not supported
   */
  private void writeNumberOfCopies(Integer numberOfCopies) throws IOException, OutOfRangeException
  {
    if (numberOfCopies != null)
    {
      PCLCommand cmd = new PCLNumOfCopiesSelection(numberOfCopies.intValue());
      cmd.save(getOutputStream());
    }
    mStreamStatus.setNumberOfCopies(numberOfCopies);
  }

  /**
   * Issues a form feed.
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void formFeed() throws IOException
  {
    // The stream status is told about the form feed before the form feed is written.
    mStreamStatus.formFeed();
    super.formFeed();
  }

  /**
   * Selects the specified page size and writes the number of copies, duplex mode,
   * output tray, paper source and page side if changed.
   * @param selector the page size selector
   * @throws IOException if an I/O error occurs
   */
  @Override
  public void selectPageSize(int selector) throws IOException
  {
    // Record the new selector in the document status first, so the page size comparison below sees
    // it.
    mDocumentStatus.setPageSizeSelector(selector);

    // compare status and write values if changed
    if (mStreamStatus
            .checkChanged(mStreamStatus.getNumberOfCopies(), mDocumentStatus.getNumberOfCopies()))
    {
      try
      {
        writeNumberOfCopies(mDocumentStatus.getNumberOfCopies());
      }
      catch (OutOfRangeException e)
      {
        // The overridden method may only throw IOException, so a copy count rejected by the copies
        // command is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
    if (mStreamStatus.checkChanged(mStreamStatus.getDuplexMode(), mDocumentStatus.getDuplexMode()))
    {
      writeDuplexMode(mDocumentStatus.getDuplexMode());
    }
    if (mStreamStatus.checkChanged(mStreamStatus.getOutputTray(), mDocumentStatus.getOutputTray()))
    {
      writeOutputTray(mDocumentStatus.getOutputTray());
    }
    if (mStreamStatus.checkChanged(mStreamStatus.getPaperSource(), mDocumentStatus.getPaperSource()))
    {
      writePaperSource(mDocumentStatus.getPaperSource());
    }
    if (mStreamStatus.checkChanged(
            mStreamStatus.getPageSizeSelector(), mDocumentStatus.getPageSizeSelector()))
    {
      super.selectPageSize(selector);
      mStreamStatus.setPageSizeSelector(selector);
    }
    if (mStreamStatus.checkPageSideChanged(
            mStreamStatus.getPageSide(), mDocumentStatus.getPageSide()))
    {
      writePageSide(mDocumentStatus.getPageSide());
      mStreamStatus.setPageSide(mDocumentStatus.getPageSide());
    }
  }

  /**
   * Checks if the standard font is selected.
   * @return true = standard font is selected
   */
  public boolean isHpglStandardFontSelected()
  {
    return mHpglStandardFontSelected;
  }

  /**
   * Checks if the HPGL user pattern format is supported by the color model.
   * @param colorModel the Java color model
   * @return true = HPGL user pattern format is supported
   */
  protected boolean isColorModelSupportedInUserPattern(ColorModel colorModel)
  {
    // Only indexed and binary color models are accepted. Any other model, and null, gives false.
    return colorModel instanceof IndexColorModel || colorModel instanceof BinaryColorModel;
  }
}
