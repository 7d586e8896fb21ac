/*
 * Integer codes that name the column a document info list is sorted by, with 0 meaning no sorting.
 */
package de.dorrevia.mtext.docstore.model;

public interface DocumentInfoListSortType {
    int SORT_ITEM_NONE = 0;
    int SORT_ITEM_NAME = 1;
    int SORT_ITEM_DESCRIPTION = 2;
    int SORT_ITEM_CREATED_ON = 3;
    int SORT_ITEM_CREATED_BY = 4;
    int SORT_ITEM_PRINTED_ON = 5;
    int SORT_ITEM_PRINTED_BY = 6;
    int SORT_ITEM_MODIFIED_ON = 7;
    int SORT_ITEM_MODIFIED_BY = 8;
    int SORT_ITEM_LOCK_STATE = 9;
    int SORT_ITEM_LOCKED_ON = 10;
    int SORT_ITEM_LOCKED_BY = 11;
    int SORT_ITEM_LOCKED_BY_SESSION = 12;
    /**
     * Code 13 is not assigned here, so the values are not contiguous.
     */
    int SORT_ITEM_TITLE = 14;
    int SORT_ITEM_META_ASSIGNEE = 15;
    int SORT_ITEM_META_STATE = 16;
}
