/*
 * Represents a color as red, green and blue values plus an integer identity, and provides shared
 * constants for named colors and for system colors. The system colors start with default RGB
 * values, which a factory loaded by class name overwrites while the class loads. A color becomes
 * text through toString and encodeValue as "Color(r,g,b,ident)", through getName as a map key or
 * "RGB(r,g,b)", and through toColorPropertyString as "(r,g,b)". parse reads all of these back and
 * returns the shared constant when a name or a listed identity matches. Two static blocks fill a
 * name map and a system color list, so the order of declarations matters.
 */
package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.editor.model.IPropertyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

 public class Color implements IPropertyValue
   {
   private static final String RGB_PREFIX="RGB(";
   protected static final String CMYK_PREFIX="CMYK(";

   /**
    * getColorSpace in this class always reports RGB.
    */
   public static enum ColorSpace{RGB,CMYK};
      /**
       * The channels are not final because setRGB overwrites them on the shared system color
       * constants. No constructor checks the range, so values outside 0 to 255 are stored as
       * given.
       */
      private int mR;
      private int mG;
      private int mB;
      /**
       * 0 means no identity, negative values mark system colors and positive values mark named
       * colors; equals and hashCode include it, colorEquals does not.
       */
      private final int mIdent;
      /**
       * blend uses this weight, so each channel moves half of the way toward 255.
       */
      private static final double ALPHA=0.5;

      /**
       * Holds the system color constants that setSystemColorFactory updates; it is filled only by
       * the first static block.
       */
      private static final ArrayList <Color> SYSTEM_COLORS =  new ArrayList<Color>();
      /**
       * Maps lower-case names to shared instances, and it is used by colorByName, parse, getName
       * and both iterators. It is declared before both static blocks so that it is non-null when
       * they run.
       */
      private static final HashMap <String,Color> COLOR_BY_NAME = new HashMap<String,Color>();

      private static final String ENCODED_PREFIX="Color(";

      public static final int UNKNOWN_ID=0;
      public static final int WINDOW_ID=-1;

      /**
       * Reads indexes 0 to 2 as red, green and blue and gives identity 0; an array shorter than
       * three throws ArrayIndexOutOfBoundsException.
       */
      public Color(int[] rgb)
        {
        this(rgb[0],rgb[1],rgb[2],0);
        }

      public Color(int r,int g,int b)
        {
        this(r,g,b,0);
        }

      /**
       * The only constructor that sets an identity; the other two pass 0.
       */
      public Color(int r,int g,int b,int ident)
        {
        mR=r;
        mG=g;
        mB=b;
        mIdent=ident;
        }

      /**
       * Returns RGB model color "red" value in the range [0...255].
       * @return Red value [0...255].
       */
      public int r() {return mR;}

      /**
       * Returns RGB model color "green" value in the range [0...255].
       * @return Green value [0...255].
       */
      public int g(){return mG;}

      /**
       * Returns RGB model color "blue" value in the range [0...255].
       * @return Blue value [0...255].
       */
      public int b() {return mB;}

      public int getIdent() {return mIdent;}

      /**
       * BLACK and GRAY map to fixed constants instead of their arithmetic inverse, so GRAY gives
       * LIGHT_GRAY (192) rather than 127. Every other color, WHITE included, gets 255 minus each
       * channel and identity 0; for example, (0,0,255) becomes (255,255,0).
       */
      public Color invert()
        {
        switch (mIdent)
          {
          case BLACK_ID: return WHITE;
            case GRAY_ID: return LIGHT_GRAY;
          default: return new Color(255-mR,255-mG,255-mB);
          }
        }

      /**
       * Combines blue, green, identity and red with the usual factor 31. Because setRGB changes
       * the channels of the system colors, their hash changes whenever a factory is applied.
       */
      @Override
			public int hashCode()
          {
          final int PRIME = 31;
          int result = 1;
          result = PRIME * result + mB;
          result = PRIME * result + mG;
          result = PRIME * result + mIdent;
          result = PRIME * result + mR;
          return result;
          }

      /**
       * Two colors are equal only when they have the same class, all three channels and the same
       * identity, so BLACK and new Color(0,0,0) differ.
       */
      @Override
			public boolean equals(final Object obj)
          {
          if (this == obj)
              {
              return true;
              }
          if (obj == null)
              {
              return false;
              }
          if (getClass() != obj.getClass())
              {
              return false;
              }
          final Color other = (Color) obj;
          if (mB != other.mB)
              {
              return false;
              }
          if (mG != other.mG)
              {
              return false;
              }
          if (mIdent != other.mIdent)
              {
              return false;
              }
          if (mR != other.mR)
              {
              return false;
              }
          return true;
          
          }

      /**
       * Compares only the channels and ignores identity and class; a null argument gives false.
       */
      public boolean colorEquals(final Color other)
          {
          return other==null ? false : mR==other.mR && mG==other.mG && mB==other.mB;
          }

      /**
       * Produces "Color(r,g,b,ident)", which parse accepts, so the identity survives a round trip.
       */
      @Override
			public String toString()
        {
        StringBuffer result=new StringBuffer(ENCODED_PREFIX);
        encodeValue(result);
        result.append(')');
        return result.toString();
        }

      /**
       * Gives "(r,g,b)" without the identity; parse reads it back as a color with identity 0.
       */
      public String toColorPropertyString()
          {
          return "("+r()+","+g()+","+b()+")";
          }

      /**
       * Appends the four numbers without a prefix or closing bracket, for callers that add their
       * own framing.
       */
      public void encodeValue(final StringBuffer result)
          {
          result.append(mR);
          result.append(',');
          result.append(mG);
          result.append(',');
          result.append(mB);
          result.append(',');
          result.append(mIdent);
          }

      /**
       * Surrounding blanks are ignored and an empty segment counts as 0, so "RGB(,,)" parses to
       * (0,0,0). Non-numeric text throws NumberFormatException.
       */
      private static int parseSegment(String value)
        {
        value=value.trim();
        if (value.length()==0)
          return 0;
        return Integer.parseInt(value);
        }

      /**
       * A null value throws NullPointerException in the name lookup. The accepted inputs are a
       * name from the map, "Color(", "RGB(" or "(" followed by three or four comma-separated
       * numbers and a final ')', or text starting with "CMYK(", which CMYKColor.parse handles.
       */
      public static Color parse(String value) throws IllegalArgumentException
        {
        // Names are matched case-insensitively first, so "Red" returns the RED instance before any
        // prefix check.
        final Color result=colorByName(value);
        if (result!=null) return result;

        // "RGB(" is tested before the bare "(" because the bare form would not strip the letters.
        // A "CMYK(" value is passed on whole with its prefix.
        if (value.startsWith(ENCODED_PREFIX))
          value=value.substring(ENCODED_PREFIX.length());
        else if (value.startsWith(RGB_PREFIX))
          value=value.substring(RGB_PREFIX.length());
        else if (value.startsWith("("))
          value=value.substring(1);
        else if (value.startsWith(CMYK_PREFIX))
          return CMYKColor.parse(value);
        else
          throw new IllegalArgumentException("Value passed to Color.parse is not an encoded Color: "+value);

        int r,g,b; int ident;
        int pos;

        // Each segment before a comma is cut off in turn; a missing comma throws. For example,
        // "255,0,0,1)" gives r=255 and leaves "0,0,1)".
        pos=value.indexOf(',');
        if (pos<0)
          throw new IllegalArgumentException("Value passed to Color.parse is not an encoded Color: "+value);
        r=parseSegment(value.substring(0,pos));
        value=value.substring(pos+1);

        pos=value.indexOf(',');
        if (pos<0)
          throw new IllegalArgumentException("Value passed to Color.parse is not an encoded Color: "+value);
        g=parseSegment(value.substring(0,pos));
        value=value.substring(pos+1);

        // With no third comma the input has only three numbers, and the identity defaults to 0.
        pos=value.indexOf(',');
        if (pos<0)
          {
          // The ')' must be the last character, so trailing text such as "(1,2,3)x" is rejected.
          // If no ')' is present, indexOf gives -1, which also fails this test.
          pos=value.indexOf(')');
          if (pos!=value.length()-1)
            throw new IllegalArgumentException("Value passed to Color.parse is not an encoded Color: "+value);
          b=parseSegment(value.substring(0,pos));
          ident=0;
          }
        else
          {
          b=parseSegment(value.substring(0,pos));
          value=value.substring(pos+1);

          pos=value.indexOf(')');
          if (pos!=value.length()-1)
            throw new IllegalArgumentException("Value passed to Color.parse is not an encoded Color: "+value);
          ident=parseSegment(value.substring(0,pos));
          }
        // A listed identity returns its shared constant whatever RGB values were parsed, so
        // "Color(1,2,3,5)" yields BLACK (0,0,0). For a system color the constant holds the values
        // set by the factory. The IDs are compile-time constants, so the switch can use the
        // constants declared further down.
        switch (ident)
          {
          case WINDOW_ID: return WINDOW;
          case TEXT_BACKGROUND_HIGHLIGHTED_ID: return TEXT_BACKGROUND_HIGHLIGHTED;
          case WINDOW_TEXT_ID: return WINDOW_TEXT;
          case TEXT_HIGHLIGHT_ID: return TEXT_HIGHLIGHT;
          case CONTROL_ID: return CONTROL;
          case CONTROL_HIGHLIGHT_ID: return CONTROL_HIGHLIGHT;
          case CONTROL_TEXT_ID: return CONTROL_TEXT;
          case CONTROL_LIGHT_HIGHLIGHT_ID: return CONTROL_LIGHT_HIGHLIGHT;
          case CONTROL_SHADOW_ID: return CONTROL_SHADOW;
          case CONTROL_DARK_SHADOW_ID: return CONTROL_DARK_SHADOW;
          case ACTIVE_CAPTION_ID: return ACTIVE_CAPTION;
          case TOOLTIP_BACKGROUND_ID: return TOOLTIP_BACKGROUND;
          case TOOLTIP_TEXT_ID: return TOOLTIP_TEXT;
          case WINDOW_BORDER_ID: return WINDOW_BORDER;
          case ACTIVE_CAPTION_TEXT_ID: return ACTIVE_CAPTION_TEXT;
          case ACTIVE_CAPTION_BORDER_ID: return ACTIVE_CAPTION_BORDER;
          case INACTIVE_CAPTION_ID: return INACTIVE_CAPTION;
          case INACTIVE_CAPTION_TEXT_ID: return INACTIVE_CAPTION_TEXT;
          case INACTIVE_CAPTION_BORDER_ID: return INACTIVE_CAPTION_BORDER;
          case MENU_ID: return MENU;
          case MENU_TEXT_ID: return MENU_TEXT;
          case DESKTOP_ID: return DESKTOP;
          case SCROLLBAR_ID: return SCROLLBAR;
          case TEXT_ID: return TEXT;
          case TEXT_BACKGROUND_ID: return TEXT_BACKGROUND;
          case TEXT_INACTIVE_ID: return TEXT_INACTIVE;
          case RED_ID: return RED;
          case GREEN_ID: return GREEN;
          case BLUE_ID: return BLUE;
          case WHITE_ID: return WHITE;
          case BLACK_ID: return BLACK;
          case LIGHT_GRAY_ID: return LIGHT_GRAY;
          case GRAY_ID: return GRAY;
          case LIGHT_YELLOW_ID: return LIGHT_YELLOW;
          case YELLOW_ID: return YELLOW;
          case DARK_GRAY_ID: return DARK_GRAY;
          case PINK_ID: return PINK;
          case ORANGE_ID: return ORANGE;
          case MAGENTA_ID: return MAGENTA;
          case CYAN_ID: return CYAN;
          }
        // Identity 0, and any identity without a case here such as NAVY_ID, produce a new
        // instance. That instance still equals the constant if its channels match.
        return new Color(r,g,b,ident);
        }

      /**
       * The system color values below are defaults that setSystemColorFactory replaces while the
       * class loads.
       */
      public static final Color WINDOW=new Color(255,255,255,WINDOW_ID);
      public static final int TEXT_BACKGROUND_HIGHLIGHTED_ID=-2;
      public static final Color TEXT_BACKGROUND_HIGHLIGHTED=new Color(0,0,0,TEXT_BACKGROUND_HIGHLIGHTED_ID);
      public static final int WINDOW_TEXT_ID=-3;
      public static final Color WINDOW_TEXT= new Color(0,0,0,WINDOW_TEXT_ID);
      public static final int TEXT_HIGHLIGHT_ID=-4;
      public static final Color TEXT_HIGHLIGHT= new Color(0,0,0,TEXT_HIGHLIGHT_ID);
      public static final int CONTROL_ID=-5;
      public static final Color CONTROL= new Color(255,255,255,CONTROL_ID);
      public static final int CONTROL_HIGHLIGHT_ID=-6;
      public static final Color CONTROL_HIGHLIGHT=new Color(255,255,255,CONTROL_HIGHLIGHT_ID);
      public static final int CONTROL_TEXT_ID=-7;
      public static final Color CONTROL_TEXT=new Color(0,0,0,CONTROL_TEXT_ID);
      public static final int CONTROL_LIGHT_HIGHLIGHT_ID=-8;
      public static final Color CONTROL_LIGHT_HIGHLIGHT=new Color(255,255,255,CONTROL_LIGHT_HIGHLIGHT_ID);
      public static final int CONTROL_SHADOW_ID=-9;
      public static final Color CONTROL_SHADOW=new Color(0,0,0,CONTROL_SHADOW_ID);
      public static final int CONTROL_DARK_SHADOW_ID=-10;
      public static final Color CONTROL_DARK_SHADOW=new Color(0,0,0,CONTROL_DARK_SHADOW_ID);
      public static final int ACTIVE_CAPTION_ID=-11;
      public static final Color ACTIVE_CAPTION=new Color(0,0,255,ACTIVE_CAPTION_ID);
      public static final int TOOLTIP_BACKGROUND_ID=-12;
      public static final Color TOOLTIP_BACKGROUND=new Color(255,255,192,TOOLTIP_BACKGROUND_ID);
      public static final int TOOLTIP_TEXT_ID=-13;
      public static final Color TOOLTIP_TEXT=new Color(0,0,0,TOOLTIP_TEXT_ID);
      public static final int WINDOW_BORDER_ID=-14;
      public static final Color WINDOW_BORDER=new Color(255,255,255,WINDOW_BORDER_ID);
      public static final int ACTIVE_CAPTION_TEXT_ID=-15;
      public static final Color ACTIVE_CAPTION_TEXT=new Color(0,0,255,ACTIVE_CAPTION_TEXT_ID);
      public static final int ACTIVE_CAPTION_BORDER_ID=-16;
      public static final Color ACTIVE_CAPTION_BORDER=new Color(0,0,255,ACTIVE_CAPTION_BORDER_ID);
      public static final int INACTIVE_CAPTION_ID=-17;
      public static final Color INACTIVE_CAPTION= new Color(0,0,255,INACTIVE_CAPTION_ID);
      public static final int INACTIVE_CAPTION_TEXT_ID=-18;
      public static final Color INACTIVE_CAPTION_TEXT=new Color(0,0,255,INACTIVE_CAPTION_TEXT_ID);
      public static final int INACTIVE_CAPTION_BORDER_ID=-19;
      public static final Color INACTIVE_CAPTION_BORDER=new Color(0,0,255,INACTIVE_CAPTION_BORDER_ID);
      public static final int MENU_ID=-20;
      public static final Color MENU=new Color(0,0,0,MENU_ID);
      public static final int MENU_TEXT_ID=-21;
      public static final Color MENU_TEXT=new Color(0,0,0,MENU_TEXT_ID);
      public static final int DESKTOP_ID=-22;
      public static final Color DESKTOP=new Color(0,0,0,DESKTOP_ID);
      public static final int SCROLLBAR_ID=-23;
      public static final Color SCROLLBAR=new Color(0,0,0,SCROLLBAR_ID);
      public static final int TEXT_ID=-24;
      public static final Color TEXT=new Color(0,0,0,TEXT_ID);
      public static final int TEXT_BACKGROUND_ID=-25;
      public static final Color TEXT_BACKGROUND=new Color(0,0,0,TEXT_BACKGROUND_ID);
      public static final int TEXT_INACTIVE_ID=-26;
      public static final Color TEXT_INACTIVE=new Color(0,0,0,TEXT_INACTIVE_ID);

      /**
       * Index 2 is read as red and index 0 as blue, so a factory must fill the array in that
       * order.
       */
      private void setRGB(final int[] rgb)
          {
          mR=rgb[2];
          mG=rgb[1];
          mB=rgb[0];
          }

      /**
       * Loads the named class by reflection, needs a public no-argument constructor, and casts the
       * result to SystemColorFactory. Any Throwable, including a missing class or a failed cast,
       * is swallowed. The method can be called again later to refill the same shared instances.
       */
      public static void setSystemColorFactory(final String colorFactory)
          {
          try
              {
              final Class<?> colorFactoryClass = Class.forName(colorFactory);
              final Object colorFactoryObject = colorFactoryClass.newInstance();
              final SystemColorFactory factory = (SystemColorFactory)colorFactoryObject;
              // One array is reused for every color, so setRGB must copy its values before the
              // next call to the factory.
              final int[] rgb=new int[3];
              final int cnt=SYSTEM_COLORS.size();
              for (int i=0;i<cnt;i++)
                  {
                  // Colors updated before a failure keep their new values, and the rest keep
                  // whatever they had.
                  final Color color=SYSTEM_COLORS.get(i);
                  factory.getColorRGB(color, rgb);
                  color.setRGB(rgb);
                  }
              }
          catch (final Throwable e) //NOSONAR
              {
              // without a usable factory the system colors keep their defaults
              }
          }
      
      /**
       * This block runs after the system color constants above it are initialized and before RED
       * and the other named constants below exist. For that reason it registers only system
       * colors.
       */
      static
          {
          COLOR_BY_NAME.put("window", WINDOW);
          COLOR_BY_NAME.put("textbackgroundhighlighted", TEXT_BACKGROUND_HIGHLIGHTED);
          COLOR_BY_NAME.put("windowtext", WINDOW_TEXT);
          COLOR_BY_NAME.put("highlight", TEXT_HIGHLIGHT);
          COLOR_BY_NAME.put("control", CONTROL);
          COLOR_BY_NAME.put("controlhighlight", CONTROL_HIGHLIGHT);
          COLOR_BY_NAME.put("controltext", CONTROL_TEXT);
          COLOR_BY_NAME.put("controllighthighlight", CONTROL_LIGHT_HIGHLIGHT);
          COLOR_BY_NAME.put("controlshadow", CONTROL_SHADOW);
          COLOR_BY_NAME.put("controldarkshadow", CONTROL_DARK_SHADOW);
          COLOR_BY_NAME.put("activecaption", ACTIVE_CAPTION);
          COLOR_BY_NAME.put("tooltipbackground", TOOLTIP_BACKGROUND);
          COLOR_BY_NAME.put("tooltiptext", TOOLTIP_TEXT);
          COLOR_BY_NAME.put("windowborder", WINDOW_BORDER);
          COLOR_BY_NAME.put("activecaptiontext", ACTIVE_CAPTION_TEXT);
          COLOR_BY_NAME.put("activecaptionborder", ACTIVE_CAPTION_BORDER);
          COLOR_BY_NAME.put("inactivecaption", INACTIVE_CAPTION);
          COLOR_BY_NAME.put("inactivecaptiontext", INACTIVE_CAPTION_TEXT);
          COLOR_BY_NAME.put("inactivecaptionborder", INACTIVE_CAPTION_BORDER);
          COLOR_BY_NAME.put("menu", MENU);
          COLOR_BY_NAME.put("menutext", MENU_TEXT);
          COLOR_BY_NAME.put("desktop", DESKTOP);
          COLOR_BY_NAME.put("scrollbar", SCROLLBAR);
          COLOR_BY_NAME.put("text", TEXT);
          COLOR_BY_NAME.put("textbackground", TEXT_BACKGROUND);
          COLOR_BY_NAME.put("textinactive", TEXT_INACTIVE);

          // Only these instances are updated by setSystemColorFactory; the named colors are never
          // changed.
          Color.SYSTEM_COLORS.add(ACTIVE_CAPTION);
          Color.SYSTEM_COLORS.add(ACTIVE_CAPTION_BORDER);
          Color.SYSTEM_COLORS.add(ACTIVE_CAPTION_TEXT);
          Color.SYSTEM_COLORS.add(CONTROL);
          Color.SYSTEM_COLORS.add(CONTROL_DARK_SHADOW);
          Color.SYSTEM_COLORS.add(CONTROL_HIGHLIGHT);
          Color.SYSTEM_COLORS.add(CONTROL_LIGHT_HIGHLIGHT);
          Color.SYSTEM_COLORS.add(CONTROL_SHADOW);
          Color.SYSTEM_COLORS.add(CONTROL_TEXT);
          Color.SYSTEM_COLORS.add(DESKTOP);
          Color.SYSTEM_COLORS.add(INACTIVE_CAPTION);
          Color.SYSTEM_COLORS.add(INACTIVE_CAPTION_BORDER);
          Color.SYSTEM_COLORS.add(INACTIVE_CAPTION_TEXT);
          Color.SYSTEM_COLORS.add(MENU);
          Color.SYSTEM_COLORS.add(MENU_TEXT);
          Color.SYSTEM_COLORS.add(SCROLLBAR);
          Color.SYSTEM_COLORS.add(TEXT);
          Color.SYSTEM_COLORS.add(TEXT_BACKGROUND);
          Color.SYSTEM_COLORS.add(TEXT_BACKGROUND_HIGHLIGHTED);
          Color.SYSTEM_COLORS.add(TEXT_HIGHLIGHT);
          Color.SYSTEM_COLORS.add(TEXT_INACTIVE);
          Color.SYSTEM_COLORS.add(TOOLTIP_BACKGROUND);
          Color.SYSTEM_COLORS.add(TOOLTIP_TEXT);
          Color.SYSTEM_COLORS.add(WINDOW);
          Color.SYSTEM_COLORS.add(WINDOW_BORDER);
          Color.SYSTEM_COLORS.add(WINDOW_TEXT);
          // Runs while the class is loading. If the Swing class cannot be loaded or cast, the
          // system colors keep their defaults.
          setSystemColorFactory("de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil");
          }

      public static final int RED_ID=1;
      public static final Color RED=new Color(255,0,0,RED_ID);
      public static final int GREEN_ID=2;
      public static final Color GREEN=new Color(0,255,0,GREEN_ID);
      /**
       * LIME is the same instance as GREEN, so it shares GREEN_ID and parse never returns LIME
       * separately.
       */
      public static final Color LIME=GREEN;
      public static final int BLUE_ID=3;
      public static final Color BLUE= new Color(0,0,255,BLUE_ID);
      public static final int WHITE_ID=4;
      public static final Color WHITE=new Color(255,255,255,WHITE_ID);
      public static final int BLACK_ID=5;
      public static final Color BLACK=new Color(0,0,0,BLACK_ID);
      public static final int LIGHT_GRAY_ID=6;
      public static final Color LIGHT_GRAY=new Color(192,192,192,LIGHT_GRAY_ID);
      public static final int GRAY_ID=7;
      public static final Color GRAY=new Color(128,128,128,GRAY_ID);
      public static final int LIGHT_YELLOW_ID=8;
      public static final Color LIGHT_YELLOW= new Color(255,255,192,LIGHT_YELLOW_ID);
      public static final int YELLOW_ID=9;
      public static final Color YELLOW=new Color(255,255,0,YELLOW_ID);
      public static final int DARK_GRAY_ID=10;
      public static final Color DARK_GRAY= new Color(64,64,64,DARK_GRAY_ID);
      public static final int PINK_ID=11;
      public static final Color PINK=new Color(255,175,175,PINK_ID);
      public static final int ORANGE_ID=12;
      public static final Color ORANGE=new Color(255,200,0,ORANGE_ID);
      public static final int MAGENTA_ID=13;
      public static final Color MAGENTA=new Color(255,0,255,MAGENTA_ID);
      public static final int CYAN_ID=14;
      public static final Color CYAN=new Color(0,255,255,CYAN_ID);
      public static final int NAVY_ID=15;
      public static final Color NAVY= new Color(0,0,128,NAVY_ID);
      public static final int OLIVE_ID=16;
      public static final Color OLIVE= new Color(128,128,0,OLIVE_ID);
      public static final int PURPLE_ID=17;
      public static final Color PURPLE= new Color(128,0,128,PURPLE_ID);
      public static final int TEAL_ID=18;
      public static final Color TEAL=new Color(0,128,128,TEAL_ID);
      public static final int SILVER_ID=19;
      public static final Color SILVER= new Color(192,192,192,SILVER_ID);
      public static final int FUCHSIA_ID=20;
      public static final Color FUCHSIA=new Color(255,0,255,FUCHSIA_ID);
      public static final int AQUA_ID=21;
      public static final Color AQUA=new Color(0,255,255,AQUA_ID);
      public static final int NONE_ID=22;
      public static final Color NONE=new Color(255,255,255,NONE_ID);
      public static final int MAROON_ID=23;
      public static final Color MAROON=new Color(128,0,0,MAROON_ID);

      /**
       * Registers the named colors, which are available only now because their fields are
       * initialized after the first block.
       */
      static
          {
          COLOR_BY_NAME.put("red", RED);
          COLOR_BY_NAME.put("green", GREEN);
          COLOR_BY_NAME.put("lime", LIME);
          COLOR_BY_NAME.put("blue", BLUE);
          COLOR_BY_NAME.put("white", WHITE);
          COLOR_BY_NAME.put("black", BLACK);
          COLOR_BY_NAME.put("lightgray", LIGHT_GRAY);
          COLOR_BY_NAME.put("gray", GRAY);
          COLOR_BY_NAME.put("lightyellow", LIGHT_YELLOW);
          COLOR_BY_NAME.put("yellow", YELLOW);
          COLOR_BY_NAME.put("darkgray", DARK_GRAY);
          COLOR_BY_NAME.put("pink", PINK);
          COLOR_BY_NAME.put("orange", ORANGE);
          COLOR_BY_NAME.put("magenta", MAGENTA);
          COLOR_BY_NAME.put("cyan", CYAN);
          COLOR_BY_NAME.put("navy", NAVY);
          COLOR_BY_NAME.put("olive", OLIVE);
          COLOR_BY_NAME.put("purple", PURPLE);
          COLOR_BY_NAME.put("teal", TEAL);
          COLOR_BY_NAME.put("silver", SILVER);
          COLOR_BY_NAME.put("fuchsia", FUCHSIA);
          COLOR_BY_NAME.put("aqua", AQUA);
          COLOR_BY_NAME.put("none", NONE);
          COLOR_BY_NAME.put("maroon", MAROON);
          }

      /**
       * The lookup lower-cases its argument, so callers may use any case; an unknown name gives
       * null.
       */
      public static Color colorByName(final String colorName)
        {
        return COLOR_BY_NAME.get(colorName.toLowerCase());
        }

      /**
       * Iterates over the map's live key set of lower-case names.
       */
      @SuppressWarnings("rawtypes")
      public static Iterator listColorNames()
          {
          return COLOR_BY_NAME.keySet().iterator();
          }

      /**
       * Iterates over all values of the name map, so it yields the named colors as well as the
       * system colors. GREEN appears once under "green" and once under "lime".
       */
      public static Iterator<Color> listSystemColors()
          {
          return COLOR_BY_NAME.values().iterator();
          }

      /**
       * Finds the first map entry whose identity matches. GREEN_ID matches both "green" and
       * "lime", and which one is returned depends on HashMap order. Identity 0, or an identity not
       * in the map, falls back to "RGB(r,g,b)", and that fallback loses the identity.
       */
      public String getName()
          {
          if (mIdent!=UNKNOWN_ID)
              {
              for (final Iterator<Map.Entry<String, Color>> it = COLOR_BY_NAME.entrySet().iterator(); it.hasNext();)
                  {
                  final HashMap.Entry<String,Color> entry = it.next();
                  final Color color = entry.getValue();
                  if (color.getIdent()==mIdent)
                    return entry.getKey();
                  }
              }
          return "RGB("+r()+","+g()+","+b()+")";
          }

      /**
       * Moves each channel halfway toward 255 and returns a new color with identity 0. For
       * example, 0 gives round(127.5)+0 = 128 and 100 gives round(77.5)+100 = 178.
       */
      public Color blend()
          {
          final int r=((int)Math.round((255-mR)*ALPHA))+mR;
          final int g=((int)Math.round((255-mG)*ALPHA))+mG;
          final int b=((int)Math.round((255-mB)*ALPHA))+mB;

          return new Color(r,g,b);
          }

      /**
       * The average of the channels must be strictly above 128. GRAY (128,128,128) is therefore
       * not light, while (128,128,129) with an average of 128.33 is.
       */
      public boolean isLight()
          {
          final double intensity = (mR+mG+mB)/3.;
          if (intensity>128)
            return true;
          else
            return false;
          }

      public ColorSpace getColorSpace()
          {
          return ColorSpace.RGB;
          }

      /**
       * Returns a CMYKColor argument unchanged; other colors are converted from channels scaled to
       * 0..1.
       */
      public static CMYKColor toCMYK(final Color color)
          {
          if (color instanceof CMYKColor)
              {
              return (CMYKColor)color;
              }

          // Get RGB values in the range 0 - 1
          final float r,g,b;
          r=(color.r() / 255F);
          g=(color.g() / 255F);
          b = (color.b() / 255F);

          float c,m, y, k;

          //convert black to 100% K if necessary
          if (r == 0F && g == 0F && b == 0F)
              {
              // Pure black returns early because k would be 1 and the divisions below would divide
              // by zero.
              return new CMYKColor(0F, 0F, 0F, 1F);
              }

          // Calculate the black component
          k =  1F - Math.max(Math.max(r, g), b);

          //Calculate the cyan component
          c = (1F - r - k) / (1F - k);

          //Calculate the magenta component
          m = (1F - g - k) / (1F - k);

          //Calculate the yellow component
          y = (1F - b - k) / (1F - k);

          // Red (255,0,0) gives r=1, g=b=0, so k=0, c=(1-1-0)/1=0, m=1 and y=1, which is
          // (0,1,1,0).
          return new CMYKColor(c, m, y, k);
          }

    /**
     * Both text forms delegate to getName, so a system or named color is written as its map key
     * and any other color as "RGB(r,g,b)".
     */
    @Override
    public String getAsString() {
        return getName();
    }

    @Override
    public String toMTextString() {
        return getName();
    }
   }
