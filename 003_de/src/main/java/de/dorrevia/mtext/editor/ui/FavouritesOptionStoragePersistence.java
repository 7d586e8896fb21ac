/*
 * Maps a favourites tree onto nested OptionStorage sub-storages. A folder's storage holds its
 * ident, name and description, an itemCount with 1-based itemIdentN keys, and a childCount with
 * childIdentN keys, and each item and subfolder gets a sub-storage named by its ident inside its
 * folder's storage. load and loadAll read through loadFolder and loadFavourite and wrap the result
 * in a new FavouriteRootFolder. store and storeAll erase the favourites storage and write through
 * storeFolder and storeFavourite, where store writes only the personal folder and storeAll writes
 * the given root with an optional child filter.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.options.BinaryOption;
import de.dorrevia.mtext.util.options.IntegerOption;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.mtext.util.options.StringOption;

import java.util.function.Predicate;

public class FavouritesOptionStoragePersistence implements FavouritesPersistence {
	final static String FAVOURITES_SUBSTORAGE_NAME = "favourites";
	private static final String ITEM_COUNT_OPTION = "itemCount";
	private static final String ITEM_IDENT_OPTION = "itemIdent";
	private static final String CHILD_IDENT_OPTION = "childIdent";
	private static final String CHILD_COUNT_OPTION = "childCount";
	private static final String CONTENTS_OPTION = "contents";
	private static final String DESCRIPTION_OPTION = "description";
	private static final String NAME_OPTION = "name";
	private static final String IDENT_OPTION = "ident";
	private static final String CONTENT_TYPE_OPTION = "contentType";
	
	private final OptionStorage mStorage;
	
	public FavouritesOptionStoragePersistence(OptionStorage storage) {
		mStorage = storage;
	}
	
	@Override
	public FavouriteRootFolder load(ExtendedDocumentUserInformation currentUser, IResourceProvider provider) {
		// Refreshes first so that data written elsewhere since the last read is picked up.
		mStorage.refresh();
		OptionStorage root = mStorage.getSubStorage(true, FAVOURITES_SUBSTORAGE_NAME);
		FavouriteFolder result = loadFolder(root, false);
		// When no folder ident is stored, a new empty personal folder with ident "root" is made.
		// Either way the name is replaced by the localized label, so the stored name is never
		// shown.
		if (result == null)
			result = new FavouriteFolder("root", UI.getInstance().getLocalizator().getString("PERSONAL_FAVOURITES"), "", null, 
					AccessRights.FULL_RIGHTS);
		else
			result.setName(UI.getInstance().getLocalizator().getString("PERSONAL_FAVOURITES"));
		FavouriteRootFolder rootFolder = new FavouriteRootFolder();
		rootFolder.addChild(result);
		return rootFolder;
	}

	public FavouriteRootFolder loadAll(IResourceProvider provider) {
		// forceCreate makes the top folder load even without an ident, so the returned root always
		// has a child 0.
		OptionStorage root = mStorage.getSubStorage(false, FAVOURITES_SUBSTORAGE_NAME);
		FavouriteFolder result = loadFolder(root, true);
		FavouriteRootFolder rootFolder = new FavouriteRootFolder();
		rootFolder.addChild(result);
		return rootFolder;
	}
	
	@Override
	public void store(FavouriteRootFolder folder, IResourceProvider provider) {
		// Erasing first drops items and folders deleted since the last save, which would otherwise
		// remain as stale sub-storages.
		OptionStorage root = mStorage.getSubStorage(FAVOURITES_SUBSTORAGE_NAME);
		root.erase();
		storeFolder(folder.getPersonalFolder(), root, provider, null);
	}

	/**
	 * Unlike store, this writes the whole given root from the top. filter decides which child
	 * folders are kept at every level, and items are never filtered.
	 */
	public void storeAll(FavouriteRootFolder folder, IResourceProvider provider, Predicate<FavouriteFolder> filter) {
		OptionStorage root = mStorage.getSubStorage(FAVOURITES_SUBSTORAGE_NAME);
		root.erase();
		storeFolder(folder, root, provider, filter);
	}

	private StringOption folderIdent(String value) {
		return new StringOption(IDENT_OPTION, "Folder ident", value);
	}

	private StringOption folderName(String value) {
		return new StringOption(NAME_OPTION, "Name of the folder (label in UI)", value);
	}

	private StringOption folderDescription(String value) {
		return new StringOption(DESCRIPTION_OPTION, "Description of the folder", value);
	}

	private IntegerOption folderItemCount(int value) {
		return new IntegerOption(ITEM_COUNT_OPTION, "Number of favourites in this folder", value);
	}

	/**
	 * Keys are 1-based: the item at index 0 is saved under itemIdent1.
	 */
	private StringOption folderItemIdent(int index, String value) {
		return new StringOption(ITEM_IDENT_OPTION + (index + 1), "", value);
	}
	
	private IntegerOption folderChildCount(int value) {
		return new IntegerOption(CHILD_COUNT_OPTION, "Number of subfolders in this folder", value);
	}
	
	private StringOption folderChildIdent(int index, String value) {
		return new StringOption(CHILD_IDENT_OPTION + (index + 1), "", value);
	}
	
	private StringOption favouriteIdent(String value) {
		return new StringOption(IDENT_OPTION, "", value);
	}
	
	private StringOption favouriteName(String value) {
		return new StringOption(NAME_OPTION, "Name of the favourite (label in UI)", value);
	}

	private StringOption favouriteDescription(String value) {
		return new StringOption(DESCRIPTION_OPTION, "Description of the favourite", value);
	}

	private StringOption contentType(String value) {
		return new StringOption(CONTENT_TYPE_OPTION, "Description of the favourite", value);
	}

	private BinaryOption favouriteContents(byte[] value) {
		return new BinaryOption(CONTENTS_OPTION, "Contents of the favourite", value);
	}
	
	/**
	 * Returns null when no ident is stored, which makes loadFolder skip the entry. A missing or
	 * unparseable content type falls back to Editor.CLIPBOARD_FORMAT, and because the shortcut is
	 * not stored it loads as null.
	 */
	private Favourite loadFavourite(OptionStorage root) {
		StringOption ident = favouriteIdent("");
		root.loadOption(ident);
		
		if (ident.getValue().length() == 0)
			return null;
		
		StringOption name = favouriteName("");
		root.loadOption(name);
		
		StringOption description = favouriteDescription("");
		root.loadOption(description);
		
		StringOption contentTypeOption = contentType(Editor.CLIPBOARD_FORMAT.getMime());
		root.loadOption(contentTypeOption);
		ClipboardFormat contentType = ClipboardFormat.parseMime(contentTypeOption.getValue());
		if (contentType == null)
			contentType = Editor.CLIPBOARD_FORMAT;
		
		BinaryOption contents = favouriteContents(null);
		root.loadOption(contents);
		
		return new Favourite(ident.getValue(), name.getValue(), description.getValue(), null, contentType, contents.getValue());
	}
	
	/**
	 * The content type and contents are obtained through the provider, and store() at the end
	 * commits this item's sub-storage.
	 */
	private void storeFavourite(Favourite item, OptionStorage root, IResourceProvider provider) {
		StringOption ident = favouriteIdent(item.getIdent());
		root.saveOption(ident);
		
		StringOption name = favouriteName(item.getName());
		root.saveOption(name);
		
		StringOption description = favouriteDescription(item.getDescription());
		root.saveOption(description);
		
		StringOption contentType = contentType(item.getContentType(provider).getMime());
		root.saveOption(contentType);

		BinaryOption contents = favouriteContents(item.getContents(provider));
		root.saveOption(contents);
		
		root.store();
	}
	
	/**
	 * Returns null for a missing ident unless forceCreate is set. Counts default to 0, and entries
	 * with an empty ident or that fail to load are skipped, so the folder may hold fewer entries
	 * than the stored counts. Rights are always FULL_RIGHTS and the shortcut is null.
	 */
	private FavouriteFolder loadFolder(OptionStorage root, boolean forceCreate) {
		StringOption ident = folderIdent("");
		root.loadOption(ident);
		
		if (!forceCreate && (ident.getValue().length() == 0))
			return null;
		
		StringOption name = folderName("");
		root.loadOption(name);
		
		StringOption description = folderDescription("");
		root.loadOption(description);
		
		FavouriteFolder result = new FavouriteFolder(ident.getValue(), name.getValue(), description.getValue(), null, AccessRights.FULL_RIGHTS);
		
		IntegerOption itemCount = folderItemCount(0);
		root.loadOption(itemCount);
		for (int i = 0; i < itemCount.getValue(); i++) {
			StringOption itemIdent = folderItemIdent(i, "");
			root.loadOption(itemIdent);
			if (itemIdent.getValue().length() > 0) {
				Favourite favourite = loadFavourite(root.getSubStorage(itemIdent.getValue()));
				if (favourite != null)
					result.addItem(favourite);
			}
		}
		
		IntegerOption childCount = folderChildCount(0);
		root.loadOption(childCount);
		for (int i = 0; i < childCount.getValue(); i++) {
			StringOption childIdent = folderChildIdent(i, "");
			root.loadOption(childIdent);
			if (childIdent.getValue().length() > 0) {
				FavouriteFolder subfolder = loadFolder(root.getSubStorage(childIdent.getValue()), false);
				if (subfolder != null)
					result.addChild(subfolder);
			}
		}
		
		return result;
	}
	
	private void storeFolder(FavouriteFolder folder, OptionStorage root, IResourceProvider provider, Predicate<FavouriteFolder> filter) {
		
		try {
			StringOption ident = folderIdent(folder.getIdent());
			root.saveOption(ident);
			
			StringOption name = folderName(folder.getName());
			root.saveOption(name);
			
			StringOption description = folderDescription(folder.getDescription());
			root.saveOption(description);
			
			IntegerOption itemCount = folderItemCount(folder.getItemCount());
			root.saveOption(itemCount);
			for (int i = 0; i < folder.getItemCount(); i++) {
				Favourite item = folder.getItem(i);
				
				StringOption itemIdent = folderItemIdent(i, item.getIdent());
				root.saveOption(itemIdent);
				
				storeFavourite(item, root.getSubStorage(item.getIdent()), provider);
			}
			
			int folderCount = folder.getChildCount();
			// skip counts the filtered-out children so the childIdent keys stay contiguous: with
			// children A, B and C and B rejected, A is saved as childIdent1, C (i = 2, skip = 1)
			// as childIdent2, and childCount becomes 2.
			int skip = 0;
			for (int i=0; i<folderCount; i++) {
				FavouriteFolder child = folder.getChild(i);
				if ((filter == null) || filter.test(child)) {
					StringOption childIdent = folderChildIdent(i - skip, child.getIdent());
					root.saveOption(childIdent);
					storeFolder(child, root.getSubStorage(child.getIdent()), provider, filter);
				} else
					skip++;
			}
			
			// Written after the loop because the number of kept children is known only then.
			IntegerOption childCount = folderChildCount(folderCount - skip);
			root.saveOption(childCount);
			
		} finally {
			// Commits this folder's storage even when writing fails partway through.
			root.store();			
		}
	}

	@Override
	public boolean isChanged(IResourceProvider resourceProvider) {
		// Only an ISharedOptionStorage can report outside changes; any other storage always yields
		// false.
		if (mStorage instanceof ISharedOptionStorage)
			return ((ISharedOptionStorage)mStorage).isChanged();
		return false;
	}
}
