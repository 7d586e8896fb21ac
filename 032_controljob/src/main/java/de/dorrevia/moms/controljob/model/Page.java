/*
 * Describes one output page: its id, source document and page index, print settings held as int
 * codes from the constants below, paper source, output tray, page size and group name, plus its
 * list of control elements. Both shorter multi-argument constructors delegate to the full one.
 * clonePage reuses it and then adds the cloneElement result of each control element.
 */
package de.dorrevia.moms.controljob.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Page implements ControlElementsContainer, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes for printMode; the field starts at PRN_MODE_ONESIDED.
	 */
	public static final int PRN_MODE_ONESIDED = 0;
	public static final int PRN_MODE_TWOSIDED = 1;
	public static final int PRN_MODE_TWOSIDED_FRONTPAGE = 2;
	public static final int PRN_MODE_TWOSIDED_BACKPAGE = 3;
	
	public static final int ORI_PORTRAIT = 0;
	public static final int ORI_LANDSCAPE = 1;
	
	public static final int TURN_OVER_LONG_EDGE = 0;
	public static final int TURN_OVER_SHORT_EDGE = 1;
	
	/**
	 * Codes for staple; the field starts at STAP_NOT_SET.
	 */
	public static final int STAP_NOT_SET = 0;
	public static final int STAP_ON = 1;
	public static final int STAP_OFF = 2;
	public static final int STAP_ON_AND_OFF = 3;
	
	private String pageId = null;
	private String documentUrl = null;
	/**
	 * Integer, so null means no source page index was given; Page() and Page(String) leave it
	 * null.
	 */
	private Integer documentSourcePageIndex = null;
	private int printMode = PRN_MODE_ONESIDED;
	/**
	 * May be null; Page(), Page(String) and Page(String, Integer) leave it null.
	 */
	private Integer turnOverEdge;
	private int orientation = ORI_PORTRAIT;
	private int staple = STAP_NOT_SET;
	
	/**
	 * Created empty by each constructor and never replaced, so the list from getControlElements
	 * stays valid for the page's whole life.
	 */
	private List<ControlElement> controlElements = null;
	
	private boolean duplicate = false;

	private String paperSource;

	private String outputTray;

	private PageDimension pageDimension;

	private String pageGroupName;
	
	public Page()
	{
		controlElements = new ArrayList<ControlElement>();
	}
	
	public Page(String pageId)
	{
		this();
		this.pageId = pageId;
	}
	
	/**
	 * Sets only the id and source page index; print mode, orientation and staple take their
	 * defaults, and every other field is null or false.
	 */
	public Page(String pageId, Integer documentSourcePageIndex)
	{
		this(pageId, null, documentSourcePageIndex, PRN_MODE_ONESIDED, ORI_PORTRAIT, STAP_NOT_SET, false, null, null, null, null, null);
	}
	
	public Page(String pageId, Integer documentSourcePageIndex, int printMode, int orientation, int staple, Integer turnOverEdge,
			PageDimension pageDimension, String pageGroupName)
	{
		this(pageId, null, documentSourcePageIndex, printMode, orientation, staple, false, null, null, turnOverEdge, pageDimension, pageGroupName);
	}
	
	public Page(String pageId, String documentUrl, Integer documentSourcePageIndex, int printMode, int orientation, int staple,
			boolean duplicate, String paperSource, String outputTray, Integer turnOverEdge, PageDimension pageDimension,
			String pageGroupName)
	{
		this.pageId = pageId;
		this.documentUrl = documentUrl;
		this.documentSourcePageIndex = documentSourcePageIndex;
		this.printMode = printMode;
		this.orientation = orientation;
		this.staple = staple;
		this.duplicate = duplicate;
		this.controlElements = new ArrayList<ControlElement>();
		this.paperSource = paperSource;
		this.outputTray = outputTray;
		this.turnOverEdge = turnOverEdge;
		// The given dimension is cloned, which keeps only width and height. A passed A4 constant
		// therefore arrives without its format name, and later changes to the argument don't reach
		// this page.
		if (pageDimension != null)
			this.pageDimension = pageDimension.clone();
		this.pageGroupName = pageGroupName;
	}

	public String getPageId()
	{
		return pageId;
	}

	public void setPageId(String pageId)
	{
		this.pageId = pageId;
	}

	public String getDocumentUrl()
	{
		return documentUrl;
	}

	public void setDocumentUrl(String documentUrl)
	{
		this.documentUrl = documentUrl;
	}
	
	public Integer getDocumentSourcePageIndex()
	{
		return documentSourcePageIndex;
	}

	public void setDocumentSourcePageIndex(Integer documentSourcePageIndex)
	{
		this.documentSourcePageIndex = documentSourcePageIndex;
	}
	
	public int getPrintMode()
	{
		return printMode;
	}

	public void setPrintMode(int printMode)
	{
		this.printMode = printMode;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public int getStaple()
	{
		return staple;
	}

	/**
	 * Any pair other than those two just overwrites: STAP_ON after STAP_ON stays STAP_ON, and
	 * STAP_ON_AND_OFF after STAP_ON gives STAP_ON_AND_OFF. The result depends on the previous
	 * value, so call order matters. Constructors assign the field directly, outside this rule.
	 */
	public void setStaple(int staple)
	{
		// Setting STAP_ON and STAP_OFF one after another cancels out to STAP_NOT_SET.
		if(this.staple == STAP_ON && staple == STAP_OFF)
			this.staple = STAP_NOT_SET;
		else if(this.staple == STAP_OFF && staple == STAP_ON)
			this.staple = STAP_NOT_SET;
		else
			this.staple = staple;
	}

	@Override
	public List<ControlElement> getControlElements()
	{
		return controlElements;
	}
	
	/**
	 * The page dimension goes through the full constructor, so the copy gets its own PageDimension
	 * without a format name, while strings and Integer values are shared. Control elements are
	 * copied in list order with their own cloneElement.
	 */
	public Page clonePage()
	{
		Page clonedPage = new Page(pageId, documentUrl, documentSourcePageIndex, printMode, orientation, staple, duplicate,
				paperSource, outputTray, turnOverEdge, pageDimension, pageGroupName);
		
		Iterator<ControlElement> itControlElements = controlElements.iterator();
		while(itControlElements.hasNext())
		{
			clonedPage.getControlElements().add(itControlElements.next().cloneElement());
		}
		
		return clonedPage;
	}
	
	public void setDuplicate(boolean duplicate)
	{
		this.duplicate = duplicate;
	}
	
	public boolean isDuplicate()
	{
		return duplicate;
	}
	
	@Override
	public String toString()
	{
		return "Page id=" + pageId;
	}

	public String getPaperSource()
	{
		return paperSource;
	}

	public void setPaperSource(String paperSource)
	{
		this.paperSource = paperSource;
	}
	
	public String getOutputTray()
	{
		return outputTray;
	}

	public void setOutputTray(String outputTray)
	{
		this.outputTray = outputTray;
	}

	/**
	 * @return the turnOverEdge
	 */
	public Integer getTurnOverEdge() {
		return turnOverEdge;
	}

	/**
	 * @param turnOverEdge the turnOverEdge to set
	 */
	public void setTurnOverEdge(Integer turnOverEdge) {
		this.turnOverEdge = turnOverEdge;
	}

	/**
	 * @return the pageDimension
	 */
	public PageDimension getPageDimension() {
		return pageDimension;
	}

	/**
	 * @param pageDimension the pageDimension to set
	 */
	public void setPageDimension(PageDimension pageDimension) {
		// Unlike the constructors, stores the given object itself rather than a clone.
		this.pageDimension = pageDimension;
	}

	/**
	 * @return the pageGroupName
	 */
	public String getPageGroupName() {
		return pageGroupName;
	}

	/**
	 * @param pageGroupName the pageGroupName to set
	 */
	public void setPageGroupName(String pageGroupName) {
		this.pageGroupName = pageGroupName;
	}
}
