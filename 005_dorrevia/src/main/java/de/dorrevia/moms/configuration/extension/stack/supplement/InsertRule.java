/*
 * Parses a compact text rule that says at which document pages which supplements are inserted, and
 * keeps the result as a list of InsertPositions groups. A rule such as "3b,5(A;B:1-4b)" is one
 * group: document page numbers, each optionally marked with 'b', followed in parentheses by
 * ';'-separated supplements, each a name optionally followed by ':' and either a comma list of
 * page numbers or a range, again optionally marked 'b'. The constructor runs parse, a character
 * state machine, and toString writes the structure back in the same syntax. Each supplement's
 * pages are a Pages object whose getNextPageNo is called repeatedly and yields supplement page
 * numbers until it returns 0. Query and edit methods walk the parsed groups.
 */
package de.dorrevia.moms.configuration.extension.stack.supplement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InsertRule implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Groups in rule order; parse replaces this with a new list, and a successful parse leaves at
   * least one group in it.
   */
  private List<InsertPositions> insertPositionsList;

  /**
   * Marker appended to a document page number or a supplement page spec to allow an empty back
   * page there. Several parser checks and InsertPosition.toString use the literal 'b', so changing
   * this constant alone does not change the accepted syntax.
   */
  public static final char BACK_PAGE_ALLOWED = 'b';
  /**
   * Separates a supplement name from its page spec; a name meant to take all pages is written
   * without it.
   */
  public static final char SUPPLEMENT_NAME_DELIM = ':';

  /**
   * Iterator-like source of supplement page numbers: callers keep calling until it returns 0,
   * after which both implementations here reset and start again from the beginning.
   */
  public interface PageNoProvider extends Serializable
  {
    /** Returns the next page no or 0 if next page can not be provided from this pages instance */
    int getNextPageNo(int maxPageNo);
  }

  public interface Pages extends PageNoProvider
  {
    boolean isBackPageAllowed();
  }

  /**
   * Holds only the back-page flag shared by PageRange and FixPages; the parser sets it when a 'b'
   * follows a supplement page spec.
   */
  public static abstract class AbstractPages implements Pages
  {
    private static final long serialVersionUID = 1L;

    private boolean isBackPageAllowed; 
    
    public boolean isBackPageAllowed()
    {
      return isBackPageAllowed;
    }

    public void setBackPageAllowed(boolean isBackPageAllowed)
    {
      this.isBackPageAllowed = isBackPageAllowed;
    }
  }

  /**
   * One named supplement of a group with its page specs; after a successful parse each has exactly
   * one Pages object, FixPages(0) when the name has no ':' part.
   */
  public static class Supplement implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private String supplementName;
    private List<Pages> pagesList = new ArrayList<Pages>();
    
    protected Supplement(String supplementName)
    {
      this.supplementName = supplementName;
    }
    
    public String getName()
    {
      return supplementName;
    }
    
    private void addPages(Pages pages)
    {
      pagesList.add(pages);
    }
    
    public List<Pages> getPagesList()
    {
      return pagesList;
    }
    
    public String toString()
    {
      StringBuilder str = new StringBuilder();
      str.append(supplementName);
      // A lone all-pages spec without 'b' is written as the bare name, so "A" parses back to the
      // same structure; anything else gets ':' and the specs, e.g. "A:0b" or "B:1-4".
      if (pagesList.size() == 1 
          && pagesList.get(0) instanceof FixPages)
      {
        FixPages pages = (FixPages)pagesList.get(0);
        if (pages.isAllSupplementPages() && ! pages.isBackPageAllowed()) return str.toString();
      }
      str.append(InsertRule.SUPPLEMENT_NAME_DELIM);
      for (int i=0; i < pagesList.size(); i++) 
      {
        if (i > 0) str.append(";");
        str.append(pagesList.get(i).toString());
      }
      return str.toString();
    }
  }
  
  /**
   * One group of the rule: the document pages at which to insert and the supplements inserted
   * there.
   */
  public static class InsertPositions implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * A document page number and whether 'b' followed it in the rule.
     */
    public static class InsertPosition implements Serializable
    {
      private static final long serialVersionUID = 1L;
      
      private int pageNo;
      
      boolean backPageAllowed;
      
      public InsertPosition(int pageNo, boolean backPageAllowed)
      {
        this.pageNo = pageNo;
        this.backPageAllowed = backPageAllowed;
      }
      
      public int getPageNo()
      {
        return pageNo;
      }
      
      public boolean isBackPageAllowed()
      {
        return backPageAllowed;
      }
      
      public String toString()
      {
        return pageNo + (backPageAllowed ? "b" : "");
      }
    }
    
    private List<InsertPosition> insertPositions = new ArrayList<InsertPosition>();
    private List<Supplement> supplements = new ArrayList<Supplement>();
    
    public List<InsertPosition> getInsertPositions()
    {
      return insertPositions;
    }

    private void addInsertPosition(InsertPosition insertPosition)
    {
      insertPositions.add(insertPosition);
    }
    
    public List<Supplement> getSupplements()
    {
      return supplements;
    }

    private void addSupplement(Supplement supplement)
    {
      supplements.add(supplement);
    }

    /**
     * Only called by parse right after addSupplement in the same group, so the list is not empty
     * there.
     */
    private Supplement getLastSupplement()
    {
      return supplements.get(supplements.size()-1);
    }
    
    /**
     * Writes e.g. "3b,5(A;B:1-4b)": positions joined by ',' and supplements by ';' inside
     * parentheses.
     */
    public String toString()
    {
      StringBuilder str = new StringBuilder();
      for (InsertPosition i : insertPositions)
      {
        str.append((str.length() > 0 ? "," : "")+i);
      }
      str.append('(');
      for (int i=0; i < supplements.size(); i++) 
      {
        if (i > 0) str.append(";");
        str.append(supplements.get(i).toString());
      }
      str.append(')');
      return str.toString();
    }
  }

  /**
   * Supplement pages from firstPageNo up to lastPageNo; a lastPageNo of 0 means open-ended,
   * bounded only by the maxPageNo passed to getNextPageNo.
   */
  public static class PageRange extends AbstractPages
  {
    private static final long serialVersionUID = 1L;

    private int firstPageNo;
    private int lastPageNo;
    
    /**
     * Iteration cursor, 0 meaning not started; transient, so a deserialized range starts over.
     */
    transient int currentPageNo;
    
    public PageRange(int firstPageNo)
    {
      this.firstPageNo = firstPageNo;
    }
    
    /**
     * Example with range 2-4 and maxPageNo 10: calls return 2, 3, 4, then 0; with 3-0 and
     * maxPageNo 5 they return 3, 4, 5, then 0. Returning 0 also resets the cursor, so the
     * following call begins again at firstPageNo.
     */
    public int getNextPageNo(int maxPageNo)
    {
      if (currentPageNo == 0)
      {
        currentPageNo = firstPageNo;
      }
      else
      {
        currentPageNo++;
      }
      // A lastPageNo of 0 skips the first test, so maxPageNo alone ends an open range.
      if ((lastPageNo != 0 && currentPageNo > lastPageNo) 
          || currentPageNo > maxPageNo)
      {
        currentPageNo = 0;
        return 0;
      }
      else
      {
        return currentPageNo;
      }
    }
    
    /**
     * Package-private: set by parse once the digits after '-' end.
     */
    void setLastPageNo(int lastPageNo)
    {
      this.lastPageNo = lastPageNo;
    }

    public String toString()
    {
      StringBuilder str = new StringBuilder();
      // Writes e.g. "1-4" or, for an open range, "3-0", which the parser reads back as the same
      // range.
      str.append(firstPageNo+"-"+lastPageNo);
      if (isBackPageAllowed())
      {
        str.append(InsertRule.BACK_PAGE_ALLOWED);
      }
      return str.toString();
    }

    public int getLastPageNo()
    {
      return lastPageNo;
    }
  }

  /**
   * An explicit list of supplement page numbers in which an entry 0 stands for every page from 1
   * to maxPageNo.
   */
  public static class FixPages extends AbstractPages
  {
    private static final long serialVersionUID = 1L;

    private List<Integer> pageNos = new ArrayList<Integer>();
    
    /**
     * Index of the next entry; transient, so a deserialized instance starts from the first entry.
     */
    private transient int currentPageNoIndex;
    
    public FixPages(int pageNo)
    {
      pageNos.add(pageNo);
    }
    
    /**
     * True for the spec the parser creates for a bare supplement name, and for an explicit ":0".
     */
    boolean isAllSupplementPages()
    {
      return pageNos.size() == 1 
              && pageNos.get(0) == 0;
    }
    
    /**
     * Count of pages already emitted while expanding a 0 entry, reset to 0 when the expansion
     * passes maxPageNo.
     */
    private int currentPageNoOffAllPages = 0;
    
    /**
     * Example with pageNos [2,0] and maxPageNo 2: calls return 2, 1, 2, then 0. Fixed numbers are
     * returned as they are, without comparison to maxPageNo. After the last entry the method
     * returns 0 and resets the index, so the next call starts over.
     */
    public int getNextPageNo(int maxPageNo)
    {
      if (currentPageNoIndex == pageNos.size())
      {
        currentPageNoIndex = 0;
        return 0;
      }
      int pageNo = pageNos.get(currentPageNoIndex);
      if (pageNo == 0)
      { // all supplement pages
    	currentPageNoOffAllPages++;
        // Once the expansion passes maxPageNo, move to the next entry and answer from it in the
        // same call; with maxPageNo 0 a 0 entry yields nothing.
        if (currentPageNoOffAllPages > maxPageNo)
        {
          currentPageNoOffAllPages = 0;
          currentPageNoIndex++;
          return getNextPageNo(maxPageNo);
        }
        else
        {
          return currentPageNoOffAllPages;
        }
      }
      else
      {
        currentPageNoIndex++;
        return pageNo;
      }
    }
    
    /**
     * Parse calls this for the second and later numbers of a comma list; the first comes through
     * the constructor.
     */
    void addPage(int pageNo)
    {
      pageNos.add(pageNo);
    }
    
    public String toString()
    {
      StringBuilder str = new StringBuilder();
      for (int i=0; i < pageNos.size(); i++) 
      {
        str.append((i > 0 ? "," : "") + pageNos.get(i));
      }
      if (isBackPageAllowed()) str.append(BACK_PAGE_ALLOWED);
      return str.toString();
    }

    public List<Integer> getPageNos()
    {
      return pageNos;
    }
  }
  
  /**
   * Concatenates the groups with no separator, e.g. "3(A)7(B:2)", which the parser accepts since a
   * new group may start right after ')'.
   */
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    for (InsertPositions insertPositions : insertPositionsList)
    {
      str.append(insertPositions.toString());
    }
    return str.toString();
  }
  
  /**
   * Throws ParseException for any string that does not end right after a complete group, the empty
   * string included.
   */
  public InsertRule(String rule) throws ParseException
  {
    parse(rule);
  }
  
  /**
   * EXPECT_ states await the first character of an item, IN_ states are inside one.
   */
  private static enum ParseStatus
  {
    EXPECT_DOCUMENT_PAGE_NO,
    EXPECT_DOCUMENT_NEXT_PAGE_NO,
    IN_DOCUMENT_PAGE_NO, 
    IN_DOCUEMNT_BACK_PAGE_ALLOWED,
    EXPECT_SUPPLEMENT_NAME,
    IN_SUPPLEMENT_NAME,
    EXPECT_SUPPLEMENT_FIRST_PAGE_NO,
    IN_SUPPLEMENT_FIRST_PAGE_NO,
    EXPECT_SUPPLEMENT_NEXT_PAGE_NO,
    IN_SUPPLEMENT_NEXT_PAGE_NO,
    EXPECT_SUPPLEMENT_LAST_PAGE_NO,
    IN_SUPPLEMENT_LAST_PAGE_NO,
    IN_SUPPLEMENT_BACK_PAGE_ALLOWED,
  }
  
  /**
   * Reads one character at a time and acts on the current status; str gathers the digits or name
   * in progress and pages is the spec last created, so later states can add numbers, set the range
   * end or the 'b' flag. Trace of "3b,5(A;B:1-4b)": '3b' stores position 3 with back page, ',5('
   * stores position 5 and opens the supplements, 'A;' adds A with all pages, 'B:' adds B, '1-'
   * creates range 1, '4b' ends it at 4 with back page, ')' stores the group. No whitespace is
   * skipped.
   */
  private void parse(String rule) throws ParseException
  {
    this.insertPositionsList = new ArrayList<InsertPositions>();
    
    ParseStatus status = ParseStatus.EXPECT_DOCUMENT_PAGE_NO;
    StringBuilder str = new StringBuilder();
    
    InsertPositions insertPositions = new InsertPositions();

    Pages pages = null;
    
    for (int i = 0; i < rule.length(); i++) 
    {
      char c = rule.charAt(i);
      switch (status) 
      {
        case EXPECT_DOCUMENT_PAGE_NO:
        case EXPECT_DOCUMENT_NEXT_PAGE_NO:
          // Both document expect states behave alike; the separate names only record whether a ','
          // was seen.
          checkDigitAndThrow(c, "document", i+1);
          str.setLength(0);
          str.append(c);
          status = ParseStatus.IN_DOCUMENT_PAGE_NO;
        break;
        case IN_DOCUMENT_PAGE_NO:
          // 'b', ',' and '(' end the number; a digit run too long for int makes Integer.parseInt
          // throw NumberFormatException rather than ParseException.
          if (c != 'b' && c != ',' && c != '(')
          {
            checkDigitAndThrow(c, "document", i+1);
            str.append(c);
          }
          else  
          {
            // c == BACK_PAGE_ALLOWED is true only when the number was ended by 'b'.
            insertPositions.addInsertPosition(
                new InsertPositions.InsertPosition(
                    Integer.parseInt(str.toString()), 
                    c == BACK_PAGE_ALLOWED));
            
            if (c == ',')
            {
              status = ParseStatus.EXPECT_DOCUMENT_NEXT_PAGE_NO;
            }
            else if (c == '(')
            {
              str.setLength(0);
              status = ParseStatus.EXPECT_SUPPLEMENT_NAME; 
            }
            else
            {
              status = ParseStatus.IN_DOCUEMNT_BACK_PAGE_ALLOWED;
            }
          }
        break;
        case IN_DOCUEMNT_BACK_PAGE_ALLOWED:
          if (c == ',' || c == '(')  
          {
            if (c == ',')
            {
              status = ParseStatus.EXPECT_DOCUMENT_NEXT_PAGE_NO;
            }
            else if (c == '(')
            {
              status = ParseStatus.EXPECT_SUPPLEMENT_NAME; 
            }
          }
          else
          {
            throw new ParseException("Passed rule string '"+rule+"' is invalid and stopped at parse status "+status+" at position "+(i+1)+", expect ',' or '('.");
          }
        break;
        case EXPECT_SUPPLEMENT_NAME:
          // A name needs at least one character and cannot start with ':' or ')'; any other first
          // character, ';' included, starts the name.
          if (c == SUPPLEMENT_NAME_DELIM 
              || c == ')')
            throw new ParseException("Passed rule string '"+rule+"' is invalid and stopped at parse status "+status+" at position "+(i+1)+", expect not "
                + "'"+SUPPLEMENT_NAME_DELIM+"' or ')'.");
          
          str.setLength(0);
          str.append(c);
          status = ParseStatus.IN_SUPPLEMENT_NAME;
        break;
        case IN_SUPPLEMENT_NAME:
          // Names end only at ':', ')' or ';', so they may contain any other character, spaces and
          // digits included.
          if (c == SUPPLEMENT_NAME_DELIM || c == ')' || c==';')
          { 
            insertPositions.addSupplement(
                new Supplement(str.toString()));
            str.setLength(0);
            
            if (c == SUPPLEMENT_NAME_DELIM)
            {
              status = ParseStatus.EXPECT_SUPPLEMENT_FIRST_PAGE_NO;
            }
            else if (c == ')' || c == ';')
            {
              // A name without ':' gets FixPages(0), which stands for all supplement pages.
              insertPositions.getLastSupplement().addPages(pages = new FixPages(0));
              if (c == ')') 
              {
                // ')' closes the group: it is stored and a fresh one collects the next group.
                insertPositionsList.add(insertPositions);
                insertPositions = new InsertPositions();
                status = ParseStatus.EXPECT_DOCUMENT_PAGE_NO;
              }
              else
              {
                status = ParseStatus.EXPECT_SUPPLEMENT_NAME;
              }
            }
          }
          else
          {
            str.append(c);
          }
        break;
        case EXPECT_SUPPLEMENT_FIRST_PAGE_NO:
          checkDigitAndThrow(c, "supplement", i+1);
          str.append(c);
          status = ParseStatus.IN_SUPPLEMENT_FIRST_PAGE_NO; 
        break;
        case IN_SUPPLEMENT_FIRST_PAGE_NO:
          // The character after the first number decides the spec type: ',' starts a fixed list,
          // '-' a range, while ';', ')' and 'b' make a single fixed page.
          if (c == ',' || c == ';' 
              || c == '-' || c == ')'
              || c == 'b')
          {
            if (c == ',') 
            {
              insertPositions.getLastSupplement().addPages(pages = new FixPages(Integer.parseInt(str.toString())));
              status = ParseStatus.EXPECT_SUPPLEMENT_NEXT_PAGE_NO;
            }
            else if (c == ';')
            {
              insertPositions.getLastSupplement().addPages(pages = new FixPages(Integer.parseInt(str.toString())));
              status = ParseStatus.EXPECT_SUPPLEMENT_NAME;
            }
            else if (c == '-')
            {
              insertPositions.getLastSupplement().addPages(pages = new PageRange(Integer.parseInt(str.toString())));
              status = ParseStatus.EXPECT_SUPPLEMENT_LAST_PAGE_NO;
            }
            else if (c == ')')
            {
              insertPositions.getLastSupplement().addPages(pages = new FixPages(Integer.parseInt(str.toString())));
              insertPositionsList.add(insertPositions);
              insertPositions = new InsertPositions();
              status = ParseStatus.EXPECT_DOCUMENT_PAGE_NO;
            }
            else if (c == 'b')
            {
              insertPositions.getLastSupplement().addPages(pages = new FixPages(Integer.parseInt(str.toString())));
              ((FixPages)pages).setBackPageAllowed(true);
              // After 'b' only ';' or ')' may follow, so no more numbers can be added to this
              // spec.
              status = ParseStatus.IN_SUPPLEMENT_BACK_PAGE_ALLOWED;
            }
          }
          else
          {
            checkDigitAndThrow(c, "supplement", i+1);
            str.append(c);
          }
        break;
        case EXPECT_SUPPLEMENT_NEXT_PAGE_NO:
          checkDigitAndThrow(c, "supplement", i+1);
          str.setLength(0);
          str.append(c);
          status = ParseStatus.IN_SUPPLEMENT_NEXT_PAGE_NO;
        break;
        // The FixPages cast holds because this state is reached only after the ',' branch created
        // a FixPages.
        case IN_SUPPLEMENT_NEXT_PAGE_NO:
          if (c == ',' || c == ';' 
              || c == ')'
              || c == 'b')
          {
            ((FixPages)pages).addPage(Integer.parseInt(str.toString()));
            
            if (c == ',') 
            {  
              status = ParseStatus.EXPECT_SUPPLEMENT_NEXT_PAGE_NO;
            }
            else if (c == ';')
            {
              status = ParseStatus.EXPECT_SUPPLEMENT_NAME;
            }
            else if (c == ')')
            { 
              insertPositionsList.add(insertPositions);
              insertPositions = new InsertPositions();
              status = ParseStatus.EXPECT_DOCUMENT_PAGE_NO;
            }
            else if (c == 'b')
            {
              ((FixPages)pages).setBackPageAllowed(true);
              status = ParseStatus.IN_SUPPLEMENT_BACK_PAGE_ALLOWED;
            }
          }
          else
          {
            checkDigitAndThrow(c, "supplement", i+1);
            str.append(c);
          }
        break;
        case EXPECT_SUPPLEMENT_LAST_PAGE_NO:
          checkDigitAndThrow(c, "supplement", i+1);
          str.setLength(0);
          str.append(c);
          status = ParseStatus.IN_SUPPLEMENT_LAST_PAGE_NO;
        break;
        // Reached only after '-' created a PageRange; a range end must be followed by ';', ')' or
        // 'b', so a ',' here fails the digit check.
        case IN_SUPPLEMENT_LAST_PAGE_NO:
          if (c == ';' || c == ')' || c=='b')
          { 
            ((PageRange)pages).setLastPageNo(Integer.parseInt(str.toString()));
            
            if (c == ';')
            {
              status = ParseStatus.EXPECT_SUPPLEMENT_NAME;
            }
            else if (c == ')')
            { 
              insertPositionsList.add(insertPositions);
              insertPositions = new InsertPositions();
              status = ParseStatus.EXPECT_DOCUMENT_PAGE_NO;
            }
            else if (c == 'b')
            {
              ((PageRange)pages).setBackPageAllowed(true);
              status = ParseStatus.IN_SUPPLEMENT_BACK_PAGE_ALLOWED;
            }
          }
          else
          {
            checkDigitAndThrow(c, "supplement", i+1);
            str.append(c);
          }
        break;
        case IN_SUPPLEMENT_BACK_PAGE_ALLOWED:
          if (c == ';') 
          {  
            status = ParseStatus.EXPECT_SUPPLEMENT_NAME;
          }
          else if (c == ')')
          { 
            insertPositionsList.add(insertPositions);
            insertPositions = new InsertPositions();
            status = ParseStatus.EXPECT_DOCUMENT_PAGE_NO;
          }
          else 
          {
            throw new ParseException("Passed rule string '"+rule+"' is invalid and stopped at parse status "+status+" at position "+(i+1)+", expect ';' or ')'.");
          }
        break;
      }
    }
    
    // A valid rule ends right after a ')' and has at least one group; e.g. "3(A" stops in
    // IN_SUPPLEMENT_NAME and "" leaves the list empty, and both throw.
    if (status == ParseStatus.EXPECT_DOCUMENT_PAGE_NO && insertPositionsList.size() != 0)
    {
      return;
    }
    else
    {
      throw new ParseException("Passed rule string '"+rule+"' is invalid and stopped at parse status "+status+".");
    }
  }

  private void checkDigitAndThrow(char c, String pageInfo, int pos) throws ParseException
  {
    // The char is narrowed to a byte and compared with 48 to 57, the codes of '0' to '9'.
    if (! ((byte)c >= 48 && (byte)c <= 57))
      throw new ParseException("Expected digit of "+pageInfo+" page number at position "+pos+" is not numeric (value is '"+c+"').");
  }
  
  /**
   * Checked exception with a private constructor, so only this class creates it.
   */
  public static class ParseException extends Exception
  {
    private static final long serialVersionUID = 1L;

    private ParseException(String msg)
    {
      super(msg);
    }
  }

  public List<InsertPositions> getInsertPositionsList()
  {
    return insertPositionsList;
  }
  
  /**
   * Returns one SupplementConfiguration per distinct supplement in order of first appearance; a
   * probe built from the name is checked with contains, which relies on
   * SupplementConfiguration.equals, and the configuration returned by
   * supplementExtensionConfiguration.getSupplement is preferred over the probe when it is not
   * null.
   */
  public static List<SupplementConfiguration> getSupplementNamesFromInsertRule(
      InsertRule insertRule, 
      SupplementExtensionConfiguration supplementExtensionConfiguration)
  {
    List<SupplementConfiguration> supplements = new ArrayList<SupplementConfiguration>();
    for (InsertPositions insertPositions : insertRule.getInsertPositionsList())
      for (Supplement supplement : insertPositions.getSupplements())
        {
          SupplementConfiguration supplementConfiguration = new SupplementConfiguration(supplement.getName());
          if (! supplements.contains(supplementConfiguration))
          {
            SupplementConfiguration existingSupplement = 
                supplementExtensionConfiguration.getSupplement(supplementConfiguration);
            if (existingSupplement != null)
            {
              supplements.add(existingSupplement);
            }
            else
            {
              supplements.add(supplementConfiguration);
            }
          }
        }
    return supplements;
  }
  
  /**
   * Exact, case-sensitive comparison; a null name never matches, since String.equals(null) is
   * false.
   */
  public boolean containsSupplement(String supplementName)
  {
    for (InsertPositions insertPositions : getInsertPositionsList())
    {
      for (Supplement supplement : insertPositions.getSupplements())
      {
        if (supplement.getName().equals(supplementName))
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Matches are collected first and removed after the inner loop, and empty groups after the outer
   * loop, because removing from a list during for-each iteration over it throws
   * ConcurrentModificationException. Removing every supplement leaves no groups, and toString then
   * yields the empty string.
   */
  public void removeSupplements(String... supplementNames)
  {
    List<InsertPositions> emptyInsertPositionsToRemove = new ArrayList<InsertPositions>();
    for (InsertPositions insertPositions : this.insertPositionsList)
    {
      List<Supplement> supplements = new ArrayList<Supplement>();
      for (Supplement supplement : insertPositions.getSupplements())
      {
        for (String supplementName : supplementNames)
        {
          if (supplement.getName().equals(supplementName))
          {
            supplements.add(supplement);
          }
        }
      }
      insertPositions.getSupplements().removeAll(supplements);
      if (insertPositions.getSupplements().size() < 1)
      {
        emptyInsertPositionsToRemove.add(insertPositions);
      }
    }
    this.insertPositionsList.removeAll(emptyInsertPositionsToRemove);
  }
  
  /**
   * True if any document position or any supplement page spec carries 'b'. The supplements of a
   * group are checked inside the loop over its positions, which reaches them because parse gives
   * every group at least one position.
   */
  public boolean isEmptyBackPageAllowed()
  {
    for (InsertPositions insertPositions : insertPositionsList) 
    {
      for (InsertPositions.InsertPosition insertPosition : insertPositions.getInsertPositions()) 
      {
        if (insertPosition.isBackPageAllowed()) 
        {
          return true;
        }
        for (Supplement supplement : insertPositions.getSupplements()) 
        {
          for (Pages pages : supplement.getPagesList()) 
          {
            if (pages.isBackPageAllowed())
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  public boolean isTakeAllSupplementPages()
  {
    return isTakeAllSupplementPages(null);
  }

  /**
   * A null supplementName checks every supplement. Matches a FixPages containing the entry 0
   * anywhere in its list, or a PageRange whose lastPageNo is 0, the two forms bounded only by
   * maxPageNo.
   */
  public boolean isTakeAllSupplementPages(String supplementName)
  {
    for (InsertPositions insertPositions : insertPositionsList) 
    {
      for (Supplement supplement : insertPositions.getSupplements()) 
      {
        if (supplementName != null && ! supplementName.equals(supplement.getName()))
        {
          continue;
        }
        for (Pages pages : supplement.getPagesList()) 
        {
          if (pages instanceof FixPages)
          {
            for (Integer pageNo : ((FixPages)pages).getPageNos())
            {
              if (pageNo == 0)
              {
                return true;
              }
            }
          }
          else
          {
            if (((PageRange)pages).lastPageNo == 0)
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  /** Returns true if one the pageNos is even what means that a sheet has to be split at this position */
  public boolean isSplitSheet()
  {
    // Only document page numbers are checked, not supplement pages; e.g. "4(A)" returns true and
    // "3,5(A)" false.
    for (InsertPositions insertPositions : insertPositionsList) 
    { 
      for (InsertPositions.InsertPosition insertPosition : insertPositions.getInsertPositions()) 
      {
        if (insertPosition.getPageNo() % 2 == 0) 
        {
          return true;
        }
      }
    }
    return false;
  }
}
