/*
 * Declares five output control properties keyed "OutputControl." plus the constant name, numbered
 * 194 to 198, each with a null default, and lists them in ALL.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;

public interface OutputControlProperties {
  String ID="OutputControlPropertyGroup";

  /**
   * PAGE_SIDE and DUPLEX_MODE are the two entries built with a converter, a PageSideConverter and
   * a DuplexModeConverter, each created once when the interface initializes.
   */
  Property<PageSide,OutputControlPropertyGroup> PAGE_SIDE
    =new Property<PageSide,OutputControlPropertyGroup>(ID,"OutputControl.PAGE_SIDE",PageSide.class,null,"PageSide",new PageSideConverter(),194);
  Property<DuplexMode,OutputControlPropertyGroup> DUPLEX_MODE
    =new Property<DuplexMode,OutputControlPropertyGroup>(ID,"OutputControl.DUPLEX_MODE",DuplexMode.class,null,"DuplexMode",new DuplexModeConverter(),195);
  /**
   * PAPER_SOURCE, OUTPUT_TRAY and PAPER_SIZE_NAME are plain Strings registered without a
   * converter.
   */
  Property<String,OutputControlPropertyGroup> PAPER_SOURCE
    =new Property<String,OutputControlPropertyGroup>(ID,"OutputControl.PAPER_SOURCE",String.class,null,"PaperSource",null,196);
  Property<String,OutputControlPropertyGroup> OUTPUT_TRAY
    =new Property<String,OutputControlPropertyGroup>(ID,"OutputControl.OUTPUT_TRAY",String.class,null,"OutputTray",null,197);
  Property<String,OutputControlPropertyGroup> PAPER_SIZE_NAME
    =new Property<String,OutputControlPropertyGroup>(ID,"OutputControl.PAPER_SIZE_NAME",String.class,null,"PaperSizeName",null,198);

  Property[] ALL=new Property[] {
    PAGE_SIDE,
    DUPLEX_MODE,
    PAPER_SOURCE,
    OUTPUT_TRAY,
    PAPER_SIZE_NAME
    };
}
