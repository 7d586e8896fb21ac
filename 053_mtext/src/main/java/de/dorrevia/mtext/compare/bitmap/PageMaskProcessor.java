package de.dorrevia.mtext.compare.bitmap;

import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling image mask. Image mask is .json document that has information 
 * about what rectangles are to be drawn on what pages.
 * Supported have been set uniteds millimeters, centimeters, inches, pixels.
 */
public class PageMaskProcessor
{
	private JSONObject mJsonObject;	
	static String DEFAULT_JSON_NAME = "objects2.json";
	private ArrayList<RectPage> mObjects;	
	/**
	 * Page count used to expand "all", "odd", "even" and "last". It starts at 100 and grows when a
	 * later page is drawn, so "last" means index mComputedPagesCount-1, not the document's last
	 * page.
	 */
	private int mComputedPagesCount = 100;
	private int mDpi;
	
	/**
	 *  
	 * @param imageMask json mask definition
	 * @param dpi Used if greater than 0, otherwise the dpi is read from the "dpi" key of imageMask
	 */
	public PageMaskProcessor(String imageMask, int dpi) 
	{		
		// Throws JSONException if imageMask is not a valid JSON object.
		this.mJsonObject = new JSONObject(imageMask);
		this.mObjects = rectsFromJson(mJsonObject, mComputedPagesCount, dpi);
		// Stores the dpi as given, possibly 0, so each recomputation reads the "dpi" key again.
		this.mDpi = dpi;
	}
	
	public static String getPageMaskDefValue(Properties p)
	{
		return CompCtxUtils.getProperty(p, "page_mask_definition");
	}
	
	/**
	 * 
	 * @param pageNumber 0 based
	 * @param page
	 * @throws IOException
	 */
	public void drawImageMask(int pageNumber, BufferedImage page) throws IOException
	{		
		// recompute the page sets when the page lies beyond the pages computed so far
		if(pageNumber >= mComputedPagesCount)
		{
			// Grows by one step of 200 per call, e.g. from 100 to 300 for page 150, and then
			// reparses every rectangle.
			mComputedPagesCount += 200;
			mObjects = rectsFromJson(mJsonObject, mComputedPagesCount, mDpi);		
		}		

		Graphics2D g = page.createGraphics();	

		try
		{	
			// Src replaces the covered pixels, alpha included, with opaque black instead of
			// blending with the page.
			g.setComposite( AlphaComposite.Src );

	        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
	        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE );					      
	        
	        g.setColor(Color.BLACK);
	               

	        for(int i = 0; i < mObjects.size() ;i++)
	        {
				int [] pages = mObjects.get(i).getPages();
				for(int j = 0; j < pages.length; j++)
				{									
					// pageNumber and the parsed pages are both 0 based.
					if(pages[j] == pageNumber)
					{
						Rectangle2D r = mObjects.get(i).getRectangle();
						g.fill(r);						
					}						        
				}				    	        				  
	        }					
		}
		finally
		{
			g.dispose();
		}		
	}		
		
	/**
	 * Returns the live list. It is replaced, not updated, whenever the page count grows.
	 */
	public ArrayList<RectPage> getObjects() {
		return mObjects;
	}
	
	/**
	 * Page ranges (e.g. 1..3) are not supported in "pages"; use comma separated values.
	 * @param jsonObject
	 * @param pageCount
	 * @param pageDPI
	 * @return
	 * @throws NumberFormatException
	 * @throws JSONException
	 * @throws IllegalArgumentException units not legal!
	 * @throws ClassCastException mostly downcasting using JSONObject or JSONArray
	 */
	private ArrayList<RectPage> rectsFromJson(JSONObject jsonObject, int pageCount, int pageDPI) throws NumberFormatException, JSONException, IllegalArgumentException, ClassCastException
	{
		ArrayList<RectPage> objects = new ArrayList<RectPage>();
		float dpi = 0;							
		JSONArray jsonArray;
		JSONObject jsonRectangle;

		// A positive dpi argument takes precedence over the "dpi" key in the JSON.
		if(pageDPI > 0)
		{
			dpi = pageDPI;
		}
		else
		{			
			try{
				// The "dpi" key must hold an integer value.
				dpi = Float.valueOf(jsonObject.getInt("dpi"));
			}
			catch(JSONException e1){
				// The key name is appended so a missing or bad key can be told apart from other
				// JSON errors.
				throw new JSONException(e1.getMessage() + "keydpi");
			}			
		}
		try{
			// Throws ClassCastException if "data" is present but not an array.
			jsonArray = (JSONArray) jsonObject.get("data");
		}
		catch(JSONException e){
			throw new JSONException(e.getMessage() + "keydata");
		}
		
		int i;		
		for(i = 0; i < jsonArray.length(); i++)
		{
			jsonRectangle = jsonArray.getJSONObject(i);

			String units = "";
			float x = 0,y = 0,width = 0,height = 0;
			String pagesString = "";
			try
			{
				// All six keys are required for each object; the object index is appended to the
				// error.
				units = jsonRectangle.getString("units").toLowerCase().trim();
				x = (float) jsonRectangle.getDouble("x");			
				y = (float) jsonRectangle.getDouble("y");
				width = (float) jsonRectangle.getDouble("width");
				height = (float) jsonRectangle.getDouble("height");		
				pagesString = jsonRectangle.getString("pages");					
			}
			catch(JSONException e)
			{
				throw new JSONException(e.getMessage() + "iobject="+i);
			}					
						
			int [] pages = parsePagesString(pagesString, pageCount); //semantics
			//now transfer units x,y,w,h to pixels using the computed dpi
			float [] transfered =  getTransferedUnits(x, y, width, height, units, dpi);
										
			// x and y are the top-left corner in pixels.
			Rectangle2D r = new Rectangle2D.Float( transfered[0], transfered[1], transfered[2],transfered[3] );			
			objects.add(new RectPage(r, pages));
		}											
		
		return objects;
	}

	private float[] getTransferedUnits(float x, float y, float width, float height, String units, float dpi) 
	{
		float [] transfered = new float[4];
		
		// Pixel values are taken as is and ignore dpi.
		if(units.equals("px"))
		{
			transfered[0] = x;
			transfered[1] = y;
			transfered[2] = width;
			transfered[3] = height;			
		}
		else
		{			
			switch (units) 
			{
				case "mm":
				case "milimeters":
				{
					transfered[0] = pixelsFromMilimeters(dpi,x);
					transfered[1] = pixelsFromMilimeters(dpi, y);
					transfered[2] = pixelsFromMilimeters(dpi, width);
					transfered[3] = pixelsFromMilimeters(dpi, height);				
	
					break;
				}
				case "cm":
				case "centimeters":			
				{
					transfered[0] = pixelsFromCentimeters(dpi,x);
					transfered[1] = pixelsFromCentimeters(dpi, y);
					transfered[2] = pixelsFromCentimeters(dpi, width);
					transfered[3] = pixelsFromCentimeters(dpi, height);				
	
					break;
				}
				case "inches":
				case "inch":					
				{
					transfered[0] = pixelsFromInches(dpi,x);
					transfered[1] = pixelsFromInches(dpi, y);
					transfered[2] = pixelsFromInches(dpi, width);
					transfered[3] = pixelsFromInches(dpi, height);				
	
					break;
				}
				default:
				{
					// Units are lower-cased and trimmed first, so "MM" is accepted; any other name
					// throws with the unit text.
					throw new IllegalArgumentException(units);	
				}
			
			}
		}
		return transfered;
	}
		
	/**
	 * Parses 1 based page definitions into 0 based page numbers.
	 * @param pagesString
	 * @param pageCount - max pageCount used for all, last, odd and even
	 * @return 0 based int array of all pages
	 * @throws NumberFormatException
	 */
	private int[] parsePagesString(String pagesString, int pageCount) throws NumberFormatException
	{		
		String [] pUnsorted = pagesString.split(",");
		String [] p = new String[pUnsorted.length];
		
		// put excluded ("-") entries at the end so they are applied after all additions
		int last = p.length; int first = 0;
		// Example: "1,-2,3,-4" becomes [1,3,-4,-2]. Inclusions keep their order and exclusions
		// fill from the end in reverse.
		for(int i = 0; i < p.length; i++)			
		{
			pUnsorted[i] = pUnsorted[i].trim().toLowerCase();
			if(pUnsorted[i].startsWith("-"))
			{					
				p[last-1] = pUnsorted[i];
				last--;
			}
			else
			{
				p[first] = pUnsorted[i];
				first++;
			}				
		}					
		
		ArrayList<Integer> parray = new ArrayList<Integer>();
		// minus is never reset. This relies on all "-" entries being sorted last, so every entry
		// after the first exclusion is an exclusion.
		boolean minus = false;
		for(int i = 0; i < p.length; i++)
		{	
			if(p[i].startsWith("-"))
			{
				minus = true;
				p[i] = p[i].substring(1);
			}
			if(p[i].equals("all"))
			{
				//whole document
				for(int j = 0; j < pageCount; j++)
				{
					if(!parray.contains(j))
						parray.add(j);
				}				
			}
			else if(p[i].equals("first"))
			{
				if(minus)
					parray = deleteFromArrayList(parray, 0);
				else
				{
					if(!parray.contains(0))
						parray.add(0);	
				}
				
			}
			else if(p[i].equals("last"))
			{				
				if(minus)
					parray = deleteFromArrayList(parray, pageCount-1);
				else
				{
					if(!parray.contains(pageCount-1))
						parray.add(pageCount-1);
				}
			}
			else if(p[i].equals("odd"))
			{
				// "odd" means odd 1-based pages. For pageCount 5 this gives indices 0,2,4, which
				// are pages 1,3,5.
				for(int j = 0; j < pageCount; j+=2)
					if(!parray.contains(j))
						parray.add(j);		
				
			}
			else if(p[i].equals("even"))
			{
				// "even" for pageCount 5 gives indices 1,3, which are pages 2,4.
				for(int j = 1; j < pageCount; j+=2)
					if(!parray.contains(j))
						parray.add(j);
			}
			else if(!p[i].equals(""))
			{
				int temp;
				try{
					temp = Integer.parseInt(p[i]);
					// Example: "3" becomes index 2. There is no upper bound check against
					// pageCount.
					temp--;//page numbers are 1 based in the definition
				}
				catch(NumberFormatException e) {					
					// The message is the offending entry without its "-" sign.
					throw new NumberFormatException(p[i]);
				}
				
				if(minus)
					parray = deleteFromArrayList(parray, temp);										
				else
				{
					if(!parray.contains(temp))
						parray.add(temp);
				}
			}						
		}		
		
		// Pages are kept in insertion order; the contains checks keep them free of duplicates.
		int [] pages = new int[parray.size()];
		for(int i = 0; i < pages.length; i++)
			pages[i] = parray.get(i);
			
		return pages;
	}
			
	/**
	 * Removes by value. Because the list holds no duplicates, one match is the only one.
	 */
	private static ArrayList<Integer> deleteFromArrayList(ArrayList<Integer> pages, int p) 
	{		
		for(int i = 0; i < pages.size(); i++)			
		{							
			// The Integer is unboxed, so the values are compared, not the references.
			if(pages.get(i) == p)
				pages.remove(i);		
		}		
		
		return pages;		
	}
	
	private float pixelsFromMilimeters(float dpi, float units)
	{
		// 25.4 mm per inch. At 300 dpi, 25.4 mm gives 300 px and 10 mm gives about 118.1 px.
		return ( (dpi * units) / (float)25.4);
	}
	
	private float pixelsFromCentimeters(float dpi, float units)
	{
		// Example: 2 cm is converted as 20 mm.
		return pixelsFromMilimeters(dpi,10 * units);
	}
	
	private float pixelsFromInches(float dpi, float units)
	{
		return ( dpi * units );
	}	

	
	/**
	 * Pairs one pixel rectangle with the 0-based pages it is filled on.
	 */
	public static class RectPage
	{		
		//as x,y top left corner
		private	Rectangle2D r;		
		private int [] pages;
		
		public RectPage(Rectangle2D r, int [] pages)
		{
			this.r = r;
			this.pages = pages;
		}				

		public Rectangle2D getRectangle() {
			return r;
		}

		public int[] getPages() {
			return pages;
		}		
				
	}
}
