package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.localization.UserLanguage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Document extends AbstractDocumentElement implements
		Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver {
    
    private int mPartIdGenerator=0;
    
    private CommandList mCommands;
    
	private DocumentName mDocumentName;
	
	private VisibilityFilter mVisibilityFilter=null;
	
    private final Spelling mSpelling;
    
    private boolean mOnlineSpelling;
    
    private final RWLock mLock;

    private Locale mLocale;

    private transient BitmapImageResolver mBitmapResolver;
    
    /** While set, its children are iterated instead of the document's own sections. */
    private transient AbstractDocumentSection mLoadedHeaderInstance;

    private Locale mMetadataLocale;

    public void unsetLandscape(int startOffset,int endOffset,boolean undoRedoRecord) {
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				// Only DocumentSection children have an orientation. Other section kinds in the
				// range are skipped.
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd) && 
					section instanceof DocumentSection) {
					modified();
				    DocumentSection docSection=(DocumentSection)section;
				    // Record the undo before unsetting so it captures both the previous "set" flag
				    // and the previous orientation.
				    if (undoRedoRecord) {
				        UndoRedoOperation undo=new UndoSetLandscape(true,sectionStart,false,false,
				                                    				docSection.isLandscapeSet(),docSection.isLandscape());
				        getUndoManager().addUndo(undo);
				    }
					docSection.unsetLandscape();
				}
			}
		}
		finally {
			writeUnlock();
		}
    }

	public boolean isLandscape(int position) {
		readLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				// A point test: the first DocumentSection containing the position decides. Returns
				// false when no such section exists.
				if (AbstractDocumentPart.testIntervalIntersection(position,position,
											 sectionStart,sectionEnd) &&
					section instanceof DocumentSection) {
					return ((DocumentSection)section).isLandscape();
				}
			}
		}
		finally {
			readUnlock();
		}
		return false;
	}
    
    public int getColumnCount(int startOffset) {
        
        // Stays -1 when no DocumentSection contains the offset.
        int columnCount=-1;
        readLock();
    	try {
            int cnt=getChildCount();
            for (int i=0;i<cnt;i++) {
                AbstractDocumentSection child=getSection(i);
                if (child instanceof DocumentSection) {
                    int childStart=child.getStartOffset();
                    int childEnd=child.getEndOffset();
                    if (AbstractDocumentPart.testIntervalIntersection(startOffset,startOffset,childStart,childEnd)) {
                        columnCount=((DocumentSection)child).getColumnCount();
                        break;
                    }
                }
            }
		}
		finally {
			readUnlock();
		}
        return columnCount;
    }

    public void setColumnCount(int startOffset,int endOffset,
    						   int columnCount,int[] columnBorders,
							   boolean undoRedoRecord) {
    	// Delegates with manual column breaks switched off.
    	setColumnCount(startOffset,endOffset,columnCount,columnBorders,
    			       false,undoRedoRecord);
    }

    public void setColumnCount(int startOffset,int endOffset,
    						   int columnCount,int[] columnBorders,
    						   boolean useManualColumnBreak,
    						   boolean undoRedoRecord) {
    	
        writeLock();
    	try {
	    	UndoManager undoManager=null;
	    	if (undoRedoRecord) {
	    		undoManager=getUndoManager();
	    		undoManager.beginUpdate();
	    	}
	    	try {
		        // While a header instance is being loaded, its sections are edited instead of the
		        // document's own.
		        int cnt=isLoadingHeaderInstance()
		                ? mLoadedHeaderInstance.getChildCount()
		                : getChildCount();
		        for (int i=0;i<cnt;i++) {
		            AbstractDocumentSection child=isLoadingHeaderInstance()
		                                            ? (AbstractDocumentSection)mLoadedHeaderInstance.getChild(i)
		                                            : getSection(i);
		            if (child instanceof DocumentSection) {
		            	modified();
		                DocumentSection docSection=(DocumentSection)child;
		                int childStart=child.getStartOffset();
		                int childEnd=child.getEndOffset();
		                if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
		                                             childStart,childEnd)) {
		                	PropertyValues undoProperties=null;
		                	UndoSetColumnCount undoSetColumnCount=null;
		                	// Clone the properties before the change so the undo entry holds the
		                	// old values rather than the modified ones.
		                	if (undoManager!=null) {
		                		undoProperties=docSection.getProperties().clone();
		                		undoSetColumnCount=new UndoSetColumnCount(docSection,useManualColumnBreak,
				                			  							  docSection.isManualColumnBreak());
		                	}
		                    docSection.setColumnCount(columnCount,columnBorders,undoRedoRecord);
		                    docSection.setManualColumnBreak(useManualColumnBreak);
			                if (undoManager!=null) {
			                	// Both entries go into one group, so a single undo restores the
			                	// section properties and the manual-break flag together.
			                	UndoGroup undoGroup=new UndoGroup();
			                	undoGroup.add(new UndoSetSectionProperties(false,
			                				  	   	   docSection,
			                				  	   	   undoProperties,
			                				  	   	   docSection.getProperties()));
			                	undoGroup.add(undoSetColumnCount);
			                    undoManager.addUndo(undoGroup);
			                }
		                }
		            }
		        }
	    	}
	        finally {
	        	// Always runs, even if a section throws, so beginUpdate and endUpdate stay paired.
	        	if (undoManager!=null) undoManager.endUpdate();
	        }
		}
		finally {
			writeUnlock();
		}
    }

	public void setParagraphProperties(int startOffset,int endOffset,
									   java.util.HashMap properties,
									   boolean undoRedoRecord) {
		// Public entry: no properties come from the model.
		setParagraphProperties(startOffset, endOffset,
							   properties,null,undoRedoRecord);
	}
    
	void setParagraphProperties(int startOffset,int endOffset,
							    java.util.HashMap properties,
							    java.util.HashMap propertiesSetFromModel,
							    boolean undoRedoRecord) {
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					modified();
					section.setParagraphProperties(startOffset,endOffset,
											  	   properties,propertiesSetFromModel,
											  	   undoRedoRecord);
					
				}
			}
		}
		finally {
			writeUnlock();
		}
	}
    
	public void setTableProperties(int startOffset,int endOffset,
			   					   java.util.HashMap properties,
			   					   boolean undoRedoRecord) {
		setTableProperties(startOffset,endOffset,properties,null,
				   		   undoRedoRecord);
	}
	
	void setTableProperties(int startOffset,int endOffset,
							java.util.HashMap properties,
							java.util.HashMap propertiesSetFromModel,
							boolean undoRedoRecord) {
		writeLock();
		try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					modified();
					section.setTableProperties(startOffset, endOffset,
											   properties,propertiesSetFromModel,
											   undoRedoRecord);
				}
			}
		}
		finally {
			writeUnlock();
		}
	}
	
	public int prepareParagraphPropertiesChange(int startOffset,int endOffset,
											    boolean undoRedoRecord) {
	    
		int changeCount=0;
		writeLock();
    	try {
	        int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
	                                         sectionStart,sectionEnd)) {
	            	modified();
	                // Returns the sum of the change counts reported by all sections that intersect
	                // the range.
	                changeCount=changeCount+section.prepareParagraphPropertiesChange(startOffset,
	                										 endOffset,undoRedoRecord);
	            }
	        }
		}
		finally {
			writeUnlock();
		}
        return changeCount;
    }
    
	public boolean prepareParagraphPropertiesChange(int position,boolean undoRedoRecord) {
	    boolean modified=false;
		writeLock();
    	try {
		    AbstractDocumentPart part=getPartAtPosition(position);
		    if (part instanceof Paragraph) {
		    	PreparePropertiesChangeResult rc=((Paragraph)part).
		    	     prepareParagraphPropertiesChange(undoRedoRecord);
		    	// Only the MODIFIED result counts as a change. Other results and non-paragraph
		    	// parts return false.
		    	modified=PreparePropertiesChangeResult.MODIFIED.equals(rc);
		    }
		}
		finally {
			writeUnlock();
		}
        return modified;
    }
	
    public void setSectionProperties(int startOffset,int endOffset,
    								 PropertyValues props,boolean undoRedoRecord) {
    	
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				if (section instanceof DocumentSection) {
					int sectionStart=section.getStartOffset();
					int sectionEnd=section.getEndOffset();
					if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
												 sectionStart,sectionEnd)) {
						modified();
						((DocumentSection)section).setProperties(props,undoRedoRecord);
					}
				}
			}
		}
		finally {
			writeUnlock();
		}
    }

    public void removeSectionProperties(int startOffset,int endOffset,
    								 	PropertyValues props,boolean undoRedoRecord) {
    	
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				if (section instanceof DocumentSection) {
					int sectionStart=section.getStartOffset();
					int sectionEnd=section.getEndOffset();
					if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
												 sectionStart,sectionEnd)) {
						modified();
						((DocumentSection)section).resetProperties(props,undoRedoRecord);
					}
				}
			}
		}
		finally {
			writeUnlock();
		}
    }

	public void resetTableProperties(int startSelectedOffset,
								 	 int endSelectedOffset,
								 	 HashMap properties,
								 	 boolean undoRedoRecord) {
		resetTableProperties(startSelectedOffset,endSelectedOffset,
							 properties,null,undoRedoRecord);
	}
	
    void resetTableProperties(int startSelectedOffset,int endSelectedOffset, 
							  HashMap properties,
							  HashMap propertiesSetFromModel,
							  boolean undoRedoRecord) {
    	writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startSelectedOffset,endSelectedOffset,
							                 sectionStart,sectionEnd)) {
					modified();
				    section.resetTableProperties(startSelectedOffset,endSelectedOffset,
                                                 properties,propertiesSetFromModel,
                                                 undoRedoRecord);
				}
			}
		}
		finally {
			writeUnlock();
		}
	}
	
	public void resetParagraphProperties(int startSelectedOffset,int endSelectedOffset, 
							    		 HashMap alignHashMap,
							    		 boolean undoRedoRecord) {
		// Public entry: defaults are enforced and no model-set properties are passed.
		resetParagraphProperties(startSelectedOffset,endSelectedOffset,
								 true,alignHashMap,null,undoRedoRecord);
	}
    
    void resetParagraphProperties(int startSelectedOffset,int endSelectedOffset, 
								  boolean enforceDefaults,
								  HashMap propertiesToReset,
								  HashMap propertiesSetFromModel,
								  boolean undoRedoRecord) {
    	writeLock();
    	try {
            // Same header-instance switch as in setColumnCount, so resets during loading reach the
            // header's sections.
            int cnt=isLoadingHeaderInstance()
                    ? mLoadedHeaderInstance.getChildCount()
                    : getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=isLoadingHeaderInstance()
	                                                ? (AbstractDocumentSection)mLoadedHeaderInstance.getChild(i)
	                                                : getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(startSelectedOffset,endSelectedOffset,
	                                         sectionStart,sectionEnd)) {
	            	modified();
	                section.resetParagraphProperties(startSelectedOffset,endSelectedOffset,
	                								enforceDefaults,
	                      			   				propertiesToReset,
	                      			   				propertiesSetFromModel,
	                      			   				undoRedoRecord);
	            }
	        }
		}
		finally {
			writeUnlock();
		}
	}

	public ParagraphProperties getParagraphProperties(int startOffset,int endOffset) {
		readLock();
    	try {
			return new ParagraphPropertiesMap(getParagraphPropertiesInternal(
											startOffset,endOffset,false));
		}
		finally {
			readUnlock();
		}
	}
    
	public ParagraphProperties getCommonParagraphProperties(int startOffset,int endOffset) {
		readLock();
    	try {
			return new ParagraphPropertiesMap(getParagraphPropertiesInternal(
											startOffset,endOffset,true));
		}
		finally {
			readUnlock();
		}
	}

    public void resetAllParagraphProperties(int startOffset,int endOffset,boolean undoRedoRecord) {
	    // Collect the current values into a copy under the read lock, then release it before
	    // resetting, because the reset takes the write lock. This way the write lock is never
	    // requested while this thread still holds the read lock.
	    HashMap rp=new HashMap();
		readLock();
		try {
		    HashMap pp=getParagraphPropertiesInternal(startOffset,endOffset,false);
			if (pp!=null) {
				Iterator entries=pp.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry e=(Map.Entry)entries.next();
					Object key=e.getKey();
					Object value=e.getValue();
					rp.put(key,value);
				}
			}
        }
        finally {
			readUnlock();
		}
		resetParagraphProperties(startOffset,endOffset,rp,undoRedoRecord);
    }
    
	/**
	 * Takes no lock itself; callers must already hold at least the read lock.
	 */
	private HashMap getParagraphPropertiesInternal(int startOffset,int endOffset,boolean common) {
	
	    HashMap result=new HashMap();
		int cnt=getChildCount();
		// Common mode needs two passes. First the property names are gathered from every
		// intersecting section, then values are read for that full name set. Merging names and
		// values in one pass would miss names from later sections.
		if (common) {
            HashSet names=new HashSet();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					section.getParagraphPropertyNames(startOffset,endOffset,true,names);
				}
			}
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					section.getParagraphPropertyValues(startOffset,endOffset,names,result);
				}
			}
			return result;
		}
		else {
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					section.getParagraphProperties(startOffset,endOffset,common,true,result);
				}
			}
		}
		return result;
	}
	
    public Object[] getParagraphProperty(String name, int startOffset,int endOffset) {
        ArrayList result=new ArrayList();
		readLock();
    	try {
	    	int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
	                                         sectionStart,sectionEnd)) {
	                section.getParagraphProperty(name,startOffset,endOffset,result);
	            }
	        }
	        return result.toArray();
		}
		finally {
			readUnlock();
		}
    }

	public ParagraphProperties getParagraphProperties(int startOffset) {
		ParagraphProperties result=null;
		readLock();
    	try {
	    	AbstractDocumentPart part=getPartAtPosition(startOffset);
	    	// Null when the part at the offset does not carry paragraph properties.
	    	if (!(part instanceof ParagraphProperties)) return null;
	    	result=(ParagraphProperties)part;
		}
		finally {
			readUnlock();
		}
		return result;
	}

    public boolean canContinueNumbering(int position) {
        boolean result=true;
        readLock();
        try {
            AbstractDocumentPart part=getPartAtPosition(position);
            if (part!=null) {
                AbstractDocumentPart parent=part.getParent();
                if (parent!=null) {
                    int index=parent.getChildIndex(part);
                    // Walk backwards over earlier siblings. A numbered paragraph allows
                    // continuing, a bullet or graphics paragraph does not, and a text paragraph
                    // without a bullet breaks the list. Empty unbulleted paragraphs are skipped,
                    // and reaching the first sibling leaves the result true.
                    loop:while (true) {
                        if (part instanceof Paragraph) {
                            Paragraph para=(Paragraph)part;
                            BulletType paraBullet=para.getBulletType();
                            if (paraBullet!=null && !BulletType.NONE.equals(paraBullet)) {
                                if (BulletType.BULLET.equals(paraBullet) ||
                                    BulletType.GRAPHICS.equals(paraBullet)) {
                                    result=false;
                                }
                                break loop;
                            }
                            if (para.containsAnyText(true)) {
                                result=false;
                                break loop;
                            }
                        }
                        index--;
                        if (index<0) {
                            break loop;
                        }
                        part=(AbstractDocumentPart)parent.getChild(index);
                    }
                }
            }
        }
        finally {
            readUnlock();
        }
        return result;
    }
    
	public GetParagraphPropertiesResult getBulletParagraphProperties(int position,BulletType bulletType,boolean exact) {
		GetParagraphPropertiesResult result=null;
		readLock();
		try {
			AbstractDocumentPart part=getPartAtPosition(position);
			if (part!=null) {
				AbstractDocumentPart parent=part.getParent();
				if (parent!=null) {
					int index=parent.getChildIndex(part);
					loop:while (true) {
						if (part instanceof Paragraph) {
							Paragraph para=(Paragraph)part;
							BulletType paraBullet=para.getBulletType();
							// A null bulletType matches any paragraph whose bullet is not NONE;
							// otherwise the type must be equal.
							if (bulletType!=null) {
								if (paraBullet.equals(bulletType)) {
									result=new GetParagraphPropertiesResult(para,para.getStartOffset(),para.getEndOffset());
									break loop;
								}
							}
							else if (!BulletType.NONE.equals(paraBullet)) {
								result=new GetParagraphPropertiesResult(para,para.getStartOffset(),para.getEndOffset());
								break loop;
							}
						}
						// With exact set, only the paragraph at the position itself is tested and
						// no earlier sibling is searched.
						if (exact) break loop;
						index--;
						if (index<0) {
							break loop;
						}
						part=(AbstractDocumentPart)parent.getChild(index);
					}
				}
			}
		}
		finally {
			readUnlock();
		}
		return result;
	}

	public ParagraphProperties getBulletParagraphProperties(int position,int bulletLevel) {
		ParagraphProperties result=null;
		readLock();
		try {
			AbstractDocumentPart part=getPartAtPosition(position);
			if (part!=null) {
				AbstractDocumentPart parent=part.getParent();
				if (parent!=null) {
					int index=parent.getChildIndex(part);
					// Finds the nearest paragraph at or before the position, among the same
					// parent's children, that has a bullet at exactly this level. Returns null if
					// none is found.
					loop:while (true) {
						if (part instanceof Paragraph) {
							Paragraph para=(Paragraph)part;
							if (!BulletType.NONE.equals(para.getBulletType())) {
								Integer listLevel=para.getBulletLevel();
								if (listLevel!=null && listLevel.intValue()==bulletLevel) {
									result=para;
									break loop;
								}
							}
						}
						index--;
						if (index<0) {
							break loop;
						}
						part=(AbstractDocumentPart)parent.getChild(index);
					}
				}
			}
		}
		finally {
			readUnlock();
		}
		return result;
	}
	
	public FolderName getFolderName() {return mDocumentName.getFolderName();}
	
	public String getDocumentName() {return mDocumentName.getName();}
	
	public DocumentName getName() {return mDocumentName;}
	
	public void setName(DocumentName name) {
	    writeLock();
	    try {
		    DocumentName oldName=mDocumentName;
		    mDocumentName=name;
		    // Name fields in the commands are updated before listeners are notified, so listeners
		    // already see the new values.
		    mCommands.updateDocumentNameFields(name);
		    fireDocumentNameChanged(oldName,mDocumentName);
	    }
	    finally {
	        writeUnlock();
	    }
	}

	public Point findString(String strToSearch,SearchOptions options) {
		try {
			readLock();
			// The iterator runs forward unless the options ask for a backwards search.
			return options.findString(strToSearch,new DocumentTreeIterator(this,!options.isBackwards()));
		}
		finally {
			readUnlock();
		}
	}
	
	public VisibilityFilter getVisibilityFilter() {
		// Created on first access. Any change to the filter settings is forwarded as a
		// part-changed event with a null part.
		if (mVisibilityFilter==null) {
			mVisibilityFilter=new VisibilityFilter();
			mVisibilityFilter.addChangeListener(new VisibilityFilter.FilterChangeListener() {
				@Override
				public void filterSettingsChanged(VisibilityFilter sender) {
					Document.this.firePartChanged(null);
				}
			});
		}
		return mVisibilityFilter;
	}
	
	void addSpellingError(int documentOffset,int length,List<String> suggestions,boolean isBlacklistError) {
	    writeLock();
	    try {
	    	// Errors are dropped while online spelling is off. The return still releases the lock
	    	// through finally.
	    	if (!isOnlineSpelling()) return;
	        int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(documentOffset,documentOffset,sectionStart,sectionEnd)) {
	                // Only the first section containing the offset receives the error.
	                section.addSpellingError(documentOffset,length,suggestions,isBlacklistError);
	                return;
	            }
	        }
	    }
	    finally {
	        writeUnlock();
	    }
	}
	
	public void removeSpellingError(int documentOffset,int length) {
	    writeLock();
	    try {
	    	if (!isOnlineSpelling()) return;
	        int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(documentOffset,documentOffset,sectionStart,sectionEnd)) {
	                section.removeSpellingError(documentOffset,length);
	                return;
	            }
	        }
	    }
	    finally {
	        writeUnlock();
	    }
	}
	
	Spelling getSpelling() {return mSpelling;}
	
	public boolean isOnlineSpelling() {
		return mOnlineSpelling;
	}

	public void setOnlineSpelling(boolean value) {
		writeLock();
		try {
			mOnlineSpelling=value;
			mSpelling.setOnlineSpelling(value);
			// Enabling marks the whole text, from 0 to the document length, as damaged so it is
			// checked again. Disabling clears all existing errors instead.
			if (value) {
				mSpelling.addDamage(0,getLength());
			}
			else {
				removeSpellingErrors();
			}
		}
		finally {
			writeUnlock();
		}
	}
	
	private void removeSpellingErrors() {
	    int cnt=getChildCount();
	    for (int i=0;i<cnt;i++) {
	        getSection(i).removeAllSpellingErrors();
	    }
	    // Reports the whole document range, since errors may have been removed anywhere.
	    fireSpellCheckStateChanged(0,getLength());
	}
	
	/**
	 * Ids start at 0 and rise by one per call. There is no locking here, so callers must serialize
	 * access.
	 */
	int newPartId() {return mPartIdGenerator++;}
	
	void readLock() {
	    // In single-thread mode locking is skipped entirely. Every lock/unlock pair in this class
	    // depends on isSingleThread() not changing between the two calls.
	    if (!isSingleThread()) mLock.readLock();
	}
	
	void readUnlock() {
	    if (!isSingleThread()) mLock.readUnlock();
	}

	private void writeLock() {
	    if (!isSingleThread()) mLock.writeLock();
	}
	
	private void writeUnlock() {
	    if (!isSingleThread()) mLock.writeUnlock();
	}
	
	public boolean isLocked() {
	    // Always false in single-thread mode, because no lock is ever taken there.
	    return isSingleThread()?false:mLock.isWriteLocked();
	}
    
	public boolean isLockedInCurrentThread() {
	    return isSingleThread()?false:mLock.getWriteLockThread()==Thread.currentThread();
	}

    /** @return The metadata locale if one is set, otherwise the document locale */
    public Locale getLocale() {
    	Locale metadataLocale=getMetadataLocale();
    	if (metadataLocale!=null) return metadataLocale;
        return mLocale;
    }

    public Locale getMetadataLocale() {
    	// Resolved lazily on first call and kept in mMetadataLocale from then on.
    	if (mMetadataLocale==null) {
    		String metadataDocumentLanguage=getCommands().valueOf(VariableName.newDataProviderName(CommandList.METADATA_DOCUMENT_LANGUAGE),0,null);
    		if (!StringUtilities.isEmpty(metadataDocumentLanguage)) {
    			mMetadataLocale=UserLanguage.getLanguageLocale(metadataDocumentLanguage);
    		}
    		else {
    			// Default for not set metadata language
    			mMetadataLocale=Constants.NO_HYPHENATION_LOCALE;
    		}
    	}
    	// The sentinel is cached in place of null so the command lookup above runs only once;
    	// callers still see null when no metadata language is set. The cache is never cleared, so
    	// later changes to the metadata value are not picked up here.
    	return Constants.NO_HYPHENATION_LOCALE.equals(mMetadataLocale)?null:mMetadataLocale;
    }

    public void setLocale(Locale locale) {
        mLocale=locale;
    }

    Locale getLocale(int position) {
        // The order is: the paragraph's own locale, then the metadata document language at this
        // position, then the document locale. Unlike getLocale(), this path neither uses nor fills
        // the metadata cache.
        ParagraphProperties props=getParagraphProperties(position);
        if (props!=null) {
            return props.getLocale();
        }
        String metadataDocumentLanguage=getCommands().valueOf(VariableName.newDataProviderName("$Metadata.documentLanguage"),position,null);
        // Both null and "" fall through to the document locale.
        if (metadataDocumentLanguage!=null && !metadataDocumentLanguage.equals("")) {
            return new Locale(metadataDocumentLanguage);
        }
        return mLocale;
    }

    
    public BitmapImageResolver getBitmapResolver() {
        return mBitmapResolver;
    }

}
