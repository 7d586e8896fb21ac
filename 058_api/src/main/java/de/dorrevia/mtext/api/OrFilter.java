package de.dorrevia.mtext.api;

import java.util.Iterator;

/**
 * A filter that combines two or more sub-filters with an OR operator. If either
 * of the sub-filters matches the document, the OR condition is fulfilled and
 * therefore an object that is using this filter matches.
 *
 */
public class OrFilter extends CombinedFilter {
   /** 
    * Creates a new filter list with the specified
    * array of conditions that are combined using ORs.
    * @param conditions condition filter array
    */
   public OrFilter(Filter[] conditions) {
      super(conditions);
   }
   
   /**
    * Returns a debugging-friendly string representation of this OrFilter.
    * @return string representation
    */
   @Override
   public String toString() {
      return toString(" or ");
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toFilterString() {
       // Output is always wrapped in parentheses. Sub-filters A and B give "(A or B)", a single
       // one gives "(A)", and none gives "()".
       StringBuffer sb = new StringBuffer();
       sb.append('(');
       Iterator<Filter> iterator = subfilters();
       if (iterator.hasNext()) {
           Filter filter = iterator.next();
           sb.append(filter.toFilterString());
           while (iterator.hasNext()) {
               filter = iterator.next();
               sb.append(' ');
               sb.append("or");
               sb.append(' ');
               sb.append(filter.toFilterString());
           }
       }
       sb.append(')');
       String result = sb.toString();
       return result;
   }
}
