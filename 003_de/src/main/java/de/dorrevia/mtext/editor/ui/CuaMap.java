/*
 * Declares a package-private, abstract holder of command keys in which every field is a static
 * final String whose value is exactly the text of its own name. A key read as plain text can
 * therefore be compared with the matching constant by String.equals, or used as a case label in a
 * string switch. Nothing here holds state or runs code; classes in this package, including
 * subclasses of this one (which extends AbstractCuaMap), reach the keys by simple name. Because
 * every initializer is a literal, each field is a compile-time constant that javac copies into the
 * classes that use it, so a changed value only reaches them after they are recompiled too.
 */
package de.dorrevia.mtext.editor.ui;

/**
 * Being abstract, the class cannot be instantiated, so its keys are reached statically or through
 * subclasses; the missing access modifier keeps both the class and its fields invisible outside
 * this package.
 */
abstract class CuaMap extends AbstractCuaMap {

	/**
	 * Eight PF keys are declared here, outside the sectioned lists: PF12, PF11, PF10, PF22, PF20,
	 * PF13, PF07 and PF21.
	 */
	static final String PF12="PF12";
	static final String PF11="PF11";
	static final String PF10="PF10";
	static final String PF22="PF22";
	static final String PF20="PF20";
	/**
	 * PROT1–PROT5 and BERI1–BERI5 form two parallel runs of five numbered keys.
	 */
	static final String PROT1="PROT1";
	static final String PROT2="PROT2";
	static final String PROT3="PROT3";
	static final String PROT4="PROT4";
	static final String PROT5="PROT5";
	static final String BERI1="BERI1";
	static final String BERI2="BERI2";
	static final String BERI3="BERI3";
	static final String BERI4="BERI4";
	static final String BERI5="BERI5";
	/**
	 * Keys beginning PRV come in a run here and again with a BT prefix further down (BTPRVVIEWPAGE
	 * onward); each spelling is a separate string, so a comparison against one form never matches
	 * the other.
	 */
	static final String PRVSEARCH="PRVSEARCH";
	static final String PRVFINDNEXT="PRVFINDNEXT";
	static final String PRVVIEWUNIT="PRVVIEWUNIT";
	static final String PRVVIEWPAGE="PRVVIEWPAGE";
	static final String PRVVIEWPAGEW="PRVVIEWPAGEW";
	static final String PRVVIEWORIS="PRVVIEWORIS";
	static final String PRVVIEW2PAGE="PRVVIEW2PAGE";
	static final String PRVVIEWRULER="PRVVIEWRULER";
	static final String PRVVIEWZIN="PRVVIEWZIN";
	static final String PRVVIEWZOUT="PRVVIEWZOUT";
	static final String PRVVIEWPREV="PRVVIEWPREV";
	static final String PRVVIEWNEXT="PRVVIEWNEXT";
	static final String PRVVIEWFIRST="PRVVIEWFIRST";
	static final String PRVVIEWLAST="PRVVIEWLAST";
	/**
	 * Values here are written without spaces around '=' while later blocks use spaces, but every
	 * literal still spells its field name in capitals; String.equals is case-sensitive, so "save"
	 * would not match SAVE.
	 */
	static final String STOPRECORD="STOPRECORD";
	static final String PDFEXPORT="PDFEXPORT";
	static final String UNLOCK="UNLOCK";
	static final String OPENRO="OPENRO";
	static final String EDEDEXPL="EDEDEXPL";
	static final String PF13="PF13";
	static final String RENAME="RENAME";
	static final String ELO="ELO";
	static final String EDEXPLCUR="EDEXPLCUR";
	static final String MACRO="MACRO";
	static final String HYPHENATION="HYPHENATION";
	static final String EDSPELL="EDSPELL";
	/**
	 * PF07 pads its number to two digits like every PF key, so the strings sort in numeric order:
	 * "PF07" sorts before "PF10", whereas an unpadded "PF7" would sort after it.
	 */
	static final String PF07="PF07";
	static final String PASSCHANGE="PASSCHANGE";
	static final String VWBL="VWBL";
	static final String SERBR="SERBR";
	static final String MODDLGOPT="MODDLGOPT";
	static final String VERSIONS="VERSIONS";
	static final String PF21="PF21";
	static final String VWOL="VWOL";
	static final String SAVEANDCLOSE="SAVEANDCLOSE";

	/**
	 * These four ATT keys share a prefix with INSATTDLG, INSATTFILE, INSATTSERVICE, POPATTDLG and
	 * OLATTDLG further down, but each is its own string, so a comparison must name the exact
	 * constant.
	 */
	static final String ATTDEFAULTFORMAT="ATTDEFAULTFORMAT";
	static final String ATTDLG="ATTDLG";
	static final String ATTFORMATS="ATTFORMATS";
	static final String ATTSERVICE="ATTSERVICE";

	/*
	 * === Files ===
	 */
	static final String FILENEW = "FILENEW";

	/**
	 * Keys in the sections below are separated only by blank lines, and the block comments group
	 * them for reading; nothing in the code ties a constant to its section, so moving one between
	 * sections changes no value.
	 */
	static final String CLOSE = "CLOSE";

	static final String OPEN = "OPEN";

	static final String OPENMODEL = "OPENMODEL";

	static final String SAVE = "SAVE";

	static final String SAVEAS = "SAVEAS";

	static final String IMPO = "IMPO";

	static final String IMPOCNT = "IMPOCNT";

	static final String IMPOFILE = "IMPOFILE";

	static final String EXPO = "EXPO";

	static final String RECORD = "RECORD";

	static final String REPLAY = "REPLAY";

	/**
	 * PRINT is a prefix of PRINTOMS and PRINTLOCALOMS, so key.startsWith(PRINT) is true for all
	 * three and only equals tells them apart.
	 */
	static final String PRINT = "PRINT";

	static final String PRINTOMS = "PRINTOMS";

	static final String PRINTLOCALOMS = "PRINTLOCALOMS";

	static final String PREVIEW = "PREVIEW";

	static final String PREVIEWNEXT = "PREVIEWNEXT";

	static final String PREVIEWPREVIOUS = "PREVIEWPREVIOUS";

	/**
	 * PREVIOUS and NEXT are bare keys, separate from PREVIEWNEXT, WNDNEXT or BTNEXT; since each
	 * value equals its field name and Java forbids two fields with one name, no two keys in this
	 * class can share a value.
	 */
	static final String PREVIOUS = "PREVIOUS";

	static final String NEXT = "NEXT";

	static final String EXIT = "EXIT";

	/*
	 * === Edit ===
	 */
	static final String EDUNDO = "EDUNDO";

	static final String EDREDO = "EDREDO";

	static final String EDCUT = "EDCUT";

	static final String EDCOPY = "EDCOPY";

	/**
	 * EDPASTE, EDPASTETEXT and EDPASTEFORMATED recur with POP and BT prefixes, and the spelling
	 * FORMATED is part of the value in every form, so text compared against them must use it
	 * letter for letter.
	 */
	static final String EDPASTE = "EDPASTE";

	static final String EDPASTETEXT = "EDPASTETEXT";

	static final String EDPASTEFORMATED = "EDPASTEFORMATED";

	static final String DELETE = "DELETE";

	static final String EDREFRESH = "EDREFRESH";

	static final String EDSEARCH = "EDSEARCH";

	static final String EDSEARCHBOOKMARK = "EDSEARCHBOOKMARK";

	static final String EDAGAIN = "EDAGAIN";

	static final String EDALL = "EDALL";

	static final String EDRESOLVE = "EDRESOLVE";

	/**
	 * EDRESOLVE, EDRESOLVEALL and EDRESOLVEALLALL nest by prefix the same way as the PRINT keys,
	 * and BTRESOLVEALL adds a fourth, separately prefixed form.
	 */
	static final String EDRESOLVEALL = "EDRESOLVEALL";

	static final String EDRESOLVEALLALL = "EDRESOLVEALLALL";

	static final String EDDUPLICATE = "EDDUPLICATE";

	/*
	 * === Format ===
	 */
	static final String FONBOLD = "FONBOLD";

	static final String FONITAL = "FONITAL";

	static final String FONUNDER = "FONUNDER";

	static final String FONSTRIKE = "FONSTRIKE";

	static final String FONREVERSED = "FONREVERSED";

	static final String FONDIALOG = "FONDIALOG";

	static final String IMFMT = "IMFMT";

	/**
	 * FORLEFTAL through FORROM each have a BT-prefixed twin among the toolbar keys, BTFORLEFTAL to
	 * BTFORROM, while FORNCC has no BT form in this class.
	 */
	static final String FORLEFTAL = "FORLEFTAL";

	static final String FORCENTER = "FORCENTER";

	static final String FORRIGHT = "FORRIGHT";

	static final String FORJUSTIFY = "FORJUSTIFY";

	static final String FORHA = "FORHA";

	static final String FORHAB = "FORHAB";

	static final String FORHAP = "FORHAP";

	static final String FORHAZ = "FORHAZ";

	static final String FORROM = "FORROM";

	static final String FORNCC = "FORNCC";

	static final String INCINDENT = "INCINDENT";

	static final String DECINDENT = "DECINDENT";

	static final String PARSETUP = "PARSETUP";

	static final String BLTSETUP = "BLTSETUP";

	static final String BLTCOLOR = "BLTCOLOR";

	static final String BLTFONT = "BLTFONT";

	static final String COLSETUP = "COLSETUP";

	static final String OPSETUP = "OPSETUP";

	static final String IMGSETUP = "IMGSETUP";

	static final String INLINEIMGSETUP = "INLINEIMGSETUP";

	/**
	 * TABFMT and TABFORMAT are two keys with different values; TABDEL, declared under Insert, also
	 * appears as POPTABDEL and BTTABDEL.
	 */
	static final String TABFMT = "TABFMT";

	static final String TABFORMAT = "TABFORMAT";

	static final String TABINSCOL = "TABINSCOL";

	static final String TABINSROW = "TABINSROW";

	static final String TABDELCOL = "TABDELCOL";

	static final String TABDELROW = "TABDELROW";

	static final String TABMERGECELLS = "TABMERGECELLS";

	static final String TABSPLITCELLS = "TABSPLITCELLS";

	/*
	 * === Insert ===
	 */
	static final String MODDLGTREE = "MODDLGTREE";

	/**
	 * GETSELMOD, GETALLMOD and GETSELMODALL differ only in where ALL stands, so a slip in one
	 * literal can produce another existing key rather than an unknown string.
	 */
	static final String GETSELMOD = "GETSELMOD";

	static final String GETALLMOD = "GETALLMOD";

	static final String GETSELMODALL = "GETSELMODALL";

	static final String GETSELVAR = "GETSELVAR";

	static final String INSVAR = "INSVAR";

	static final String VARDATA = "VARDATA";

	static final String VARVARIABLES = "VARVARIABLES";

	static final String VARALLVAR = "VARALLVAR";

	static final String INSHYPHEN = "INSHYPHEN";

	static final String INSBMKDLG = "INSBMKDLG";

	static final String INSATTDLG = "INSATTDLG";

	static final String INSLINK = "INSLINK";

	static final String INSVIABR = "INSVIABR";

	static final String INSVIADLG = "INSVIADLG";

	static final String INSPIC = "INSPIC";

	static final String INSPICFILE = "INSPICFILE";

	static final String INSINLINEPIC = "INSINLINEPIC";

	static final String INSINLINEPICFILE = "INSINLINEPICFILE";

	static final String INSTAB = "INSTAB";

	static final String TABDEL = "TABDEL";

	static final String INSSYM = "INSSYM";

	static final String INSPAGEBR = "INSPAGEBR";

	static final String INSCOLUMN = "INSCOLUMN";

	static final String INSATTFILE = "INSATTFILE";

	static final String INSATTSERVICE = "INSATTSERVICE";

	/*
	 * === Extras ===
	 */
	static final String LIST = "LIST";

	/**
	 * LSTSEARCH to LSTCANCELMAP start with LST, while LSPRINTLIST and LSPREVIEWLIST start with
	 * LSP, so a startsWith("LST") test leaves those two out, and LIST as well.
	 */
	static final String LSTSEARCH = "LSTSEARCH";

	static final String LSTAGAIN = "LSTAGAIN";

	static final String LSTREFRESH = "LSTREFRESH";

	static final String LSTMAP = "LSTMAP";

	static final String LSTCANCELMAP = "LSTCANCELMAP";

	static final String LSPRINTLIST = "LSPRINTLIST";

	static final String LSPREVIEWLIST = "LSPREVIEWLIST";

	static final String LOADMACRO = "LOADMACRO";

	static final String SAVEMACRO = "SAVEMACRO";

	static final String OPAUTOSPELL = "OPAUTOSPELL";

	/*
	 * === Windows ===
	 */
	static final String WNDPREV = "WNDPREV";

	/**
	 * WNDPREV, WNDNEXT and WNDCLOSE make up the Windows group; WNDCLOSE, CLOSE and BTCLOSE are
	 * three separate keys.
	 */
	static final String WNDNEXT = "WNDNEXT";

	static final String WNDCLOSE = "WNDCLOSE";

	/*
	 * === POP_ ===
	 */
	static final String POPCUT = "POPCUT";

	static final String POPCOPY = "POPCOPY";

	static final String POPPASTE = "POPPASTE";

	static final String POPPASTETEXT = "POPPASTETEXT";

	static final String POPPASTEFORMATED = "POPPASTEFORMATED";

	static final String POPFAVO = "POPFAVO";

	static final String POPDUPLICATE = "POPDUPLICATE";

	static final String POPFONDIALOG = "POPFONDIALOG";

	static final String POPPARSETUP = "POPPARSETUP";

	static final String POPBLTSETUP = "POPBLTSETUP";

	static final String POPATTDLG = "POPATTDLG";

	static final String POPATTDLGSVC = "POPATTDLGSVC";

	static final String POPDELMOD = "POPDELMOD";

	static final String POPTABDLG = "POPTABDLG";

	static final String POPTABINSCOL = "POPTABINSCOL";

	static final String POPLISTCOLUMNS = "POPLISTCOLUMNS";

	/**
	 * POPTABINSCOLA and POPTABINSROWA extend POPTABINSCOL and POPTABINSROW by one letter, so
	 * equals, not startsWith, is needed to tell each pair apart.
	 */
	static final String POPTABINSCOLA = "POPTABINSCOLA";

	static final String POPTABINSROW = "POPTABINSROW";

	static final String POPTABINSROWA = "POPTABINSROWA";

	static final String POPTABDELCOL = "POPTABDELCOL";

	static final String POPTABDELROW = "POPTABDELROW";

	static final String POPTABDEL = "POPTABDEL";

	static final String POPTABLEROW = "POPTABLEROW";

	static final String POPTABLECOL = "POPTABLECOL";

	static final String POPNUMCONT = "POPNUMCONT";

	static final String POPNUMRES = "POPNUMRES";

	static final String POPTABMERGECELLS = "POPTABMERGECELLS";

	static final String POPTABSPLITCELLS = "POPTABSPLITCELLS";

	static final String POPHYPERLINK = "POPHYPERLINK";

	/*
	 * === PF_ ===
	 */
	static final String PF01 = "PF01";

	static final String PF02 = "PF02";

	static final String PF03 = "PF03";

	static final String PF04 = "PF04";

	static final String PF05 = "PF05";

	static final String PF06 = "PF06";

	static final String PF08 = "PF08";

	static final String PF09 = "PF09";

	static final String PF14 = "PF14";

	static final String PF15 = "PF15";

	static final String PF16 = "PF16";

	static final String PF17 = "PF17";

	static final String PF18 = "PF18";

	static final String PF19 = "PF19";

	static final String PF23 = "PF23";

	static final String PF24 = "PF24";

	/*
	 * === ANW_ ===
	 */
	static final String ANW1 = "ANW1";

	static final String ANW2 = "ANW2";

	static final String ANW3 = "ANW3";

	static final String ANW4 = "ANW4";

	static final String ANW5 = "ANW5";

	static final String ANW6 = "ANW6";

	static final String ANW7 = "ANW7";

	static final String ANW8 = "ANW8";

	static final String ANW9 = "ANW9";

	static final String ANWGA = "ANWGA";

	static final String ANWGB = "ANWGB";

	static final String ANWGC = "ANWGC";

	static final String ANWGD = "ANWGD";

	static final String ANWGE = "ANWGE";

	static final String ANWGF = "ANWGF";

	static final String ANWGG = "ANWGG";

	static final String ANWGH = "ANWGH";

	static final String ANWGI = "ANWGI";

	static final String ANWKA = "ANWKA";

	static final String ANWKB = "ANWKB";

	static final String ANWKC = "ANWKC";

	static final String ANWKD = "ANWKD";

	static final String ANWKE = "ANWKE";

	static final String ANWKF = "ANWKF";

	static final String ANWKG = "ANWKG";

	static final String ANWKH = "ANWKH";

	static final String ANWKI = "ANWKI";

	/*
	 * === BT_ ( Toolbar Buttons )===
	 */
	static final String BTNEW = "BTNEW";

	static final String BTOPEN = "BTOPEN";

	static final String BTNEXT = "BTNEXT";

	static final String BTPREVIOUS = "BTPREVIOUS";

	static final String BTSAVE = "BTSAVE";

	static final String BTPRINT = "BTPRINT";

	static final String BTINSPAGE = "BTINSPAGE";

	static final String BTUNLOCK = "BTUNLOCK";

	static final String BTEXPL = "BTEXPL";

	static final String BTCUT = "BTCUT";

	static final String BTCOPY = "BTCOPY";

	static final String BTPASTE = "BTPASTE";

	static final String BTPASTETEXT = "BTPASTETEXT";

	static final String BTPASTEFORMATED = "BTPASTEFORMATED";

	static final String BTUNDO = "BTUNDO";

	static final String BTDELETE = "BTDELETE";

	static final String BTINSIMAGE = "BTINSIMAGE";

	static final String BTINSTAB = "BTINSTAB";

	static final String BTINSMOD = "BTINSMOD";

	static final String BTINSLINK = "BTINSLINK";

	static final String BTINSVAR = "BTINSVAR";

	static final String BTREFRESH = "BTREFRESH";

	static final String BTCLOSE = "BTCLOSE";

	static final String BTFONBOLD = "BTFONBOLD";

	static final String BTFONITAL = "BTFONITAL";

	static final String BTFONDIALOG = "BTFONDIALOG";

	static final String BTZOOM = "BTZOOM";

	static final String BTMAP = "BTMAP";

	static final String BTPICT = "BTPICT";

	static final String BTOL = "BTOL";

	static final String BTBL = "BTBL";

	static final String BTFORLEFTAL = "BTFORLEFTAL";

	static final String BTFORCENTER = "BTFORCENTER";

	static final String BTFORRIGHT = "BTFORRIGHT";

	static final String BTFORJUSTIFY = "BTFORJUSTIFY";

	static final String BTFORHA = "BTFORHA";

	static final String BTFORHAB = "BTFORHAB";

	static final String BTFORHAP = "BTFORHAP";

	static final String BTFORHAZ = "BTFORHAZ";

	static final String BTFORROM = "BTFORROM";

	/**
	 * BTCBFONT, BTCBSTYLE and BTCBFONTSIZE share the BTCB prefix, and BTCBFONT is itself a prefix
	 * of BTCBFONTSIZE.
	 */
	static final String BTCBFONT = "BTCBFONT";

	static final String BTCBSTYLE = "BTCBSTYLE";

	static final String BTCBFONTSIZE = "BTCBFONTSIZE";

	static final String BTBLTSETUP = "BTBLTSETUP";

	static final String BTPARSETUP = "BTPARSETUP";

	static final String BTSETUP = "BTSETUP";

	static final String BTINCINDENT = "BTINCINDENT";

	static final String BTDECINDENT = "BTDECINDENT";

	static final String BTPREVIEW = "BTPREVIEW";

	static final String BTPREVIEWNEXT = "BTPREVIEWNEXT";

	static final String BTPREVIEWPREVIOUS = "BTPREVIEWPREVIOUS";

	/**
	 * The BTPRV run does not mirror the PRV run one to one: BTPRVVIEWGOTO has no form without BT,
	 * and PRVVIEWUNIT and PRVFINDNEXT have no BT form.
	 */
	static final String BTPRVVIEWPAGE = "BTPRVVIEWPAGE";

	static final String BTPRVVIEWPAGEW = "BTPRVVIEWPAGEW";

	static final String BTPRVVIEWORIS = "BTPRVVIEWORIS";

	static final String BTPRVVIEW2PAGE = "BTPRVVIEW2PAGE";

	static final String BTPRVVIEWRULER = "BTPRVVIEWRULER";

	static final String BTPRVVIEWZIN = "BTPRVVIEWZIN";

	static final String BTPRVVIEWZOUT = "BTPRVVIEWZOUT";

	static final String BTPRVVIEWGOTO = "BTPRVVIEWGOTO";

	static final String BTPRVVIEWPREV = "BTPRVVIEWPREV";

	static final String BTPRVVIEWNEXT = "BTPRVVIEWNEXT";

	static final String BTPRVVIEWFIRST = "BTPRVVIEWFIRST";

	static final String BTPRVVIEWLAST = "BTPRVVIEWLAST";

	static final String BTPRVVIEWSEARCH = "BTPRVVIEWSEARCH";

	static final String BTCANCELMAP = "BTCANCELMAP";

	static final String BTDOCHEAD = "BTDOCHEAD";

	/*
	 * === HLP_ ===
	 */
	static final String HLPCONT = "HLPCONT";

	/**
	 * HLPCONT also appears as BTHLPCONT near the end of the class, while HLPCUA and HLPINFO have
	 * no BT form.
	 */
	static final String HLPCUA = "HLPCUA";

	static final String HLPINFO = "HLPINFO";

	/*
	 * === BST_ ===
	 */
	static final String BSTROOT = "BSTROOT";

	/**
	 * BSTROOT, BSTSELECTION and BSTPOPMNISTARTFLDR begin with BS, not BT, so a startsWith("BT")
	 * test skips them, while BTVIEWMARKS in this same block passes it.
	 */
	static final String BSTSELECTION = "BSTSELECTION";
	static final String BSTPOPMNISTARTFLDR = "BSTPOPMNISTARTFLDR";

	/**
	 * NEWFAVO, ORGFAVO, INSFAVODLG, INSFAVO, FAVOALL and POPFAVO hold FAVO at different positions,
	 * so only a contains test gathers all six, and INSFAVO is also a prefix of INSFAVODLG.
	 */
	static final String NEWFAVO = "NEWFAVO";

	static final String ORGFAVO = "ORGFAVO";

	static final String INSFAVODLG = "INSFAVODLG";

	static final String INSFAVO = "INSFAVO";

	static final String FAVOALL = "FAVOALL";

	static final String BTVIEWMARKS = "BTVIEWMARKS";

	/*
	 * === BTA_ ===
	 */
	static final String BTANW1 = "BTANW1";
	static final String BTANW2 = "BTANW2";
	static final String BTANW3 = "BTANW3";
	static final String BTANW4 = "BTANW4";
	static final String BTANW5 = "BTANW5";
	static final String BTANW6 = "BTANW6";
	static final String BTANW7 = "BTANW7";
	static final String BTANW8 = "BTANW8";
	static final String BTANW9 = "BTANW9";

	/**
	 * No section comment covers the keys from here to the end, so their placement says nothing
	 * about prefix or grouping.
	 */
	static final String BRIEF = "BRIEF";
	static final String EXFMT = "EXFMT";

	/**
	 * Each OL key starts with OL, and OLRESOLVE is a prefix of OLRESOLVEALL, which is in turn a
	 * prefix of OLRESOLVEALLALL.
	 */
	static final String OLDELETE = "OLDELETE";
	static final String OLEXPLAIN = "OLEXPLAIN";
	static final String OLTOGGLETOOLTIP = "OLTOGGLETOOLTIP";
	static final String OLDUPLICATE = "OLDUPLICATE";
	static final String OLCOPY = "OLCOPY";
	static final String OLCUT = "OLCUT";
	static final String OLRESOLVE = "OLRESOLVE";
	static final String OLRESOLVEALL = "OLRESOLVEALL";
	static final String OLRESOLVEALLALL = "OLRESOLVEALLALL";
	static final String OLFULL = "OLFULL";
	static final String OLATTDLG = "OLATTDLG";
	static final String OLATTSERVICEDLG = "OLATTSERVICEDLG";

	static final String BTRESOLVEALL = "BTRESOLVEALL";

	static final String BTFONSTRIKE = "BTFONSTRIKE";
	static final String BTFONUNDER = "BTFONUNDER";
	static final String BTFONREVERSED = "BTFONREVERSED";

	static final String BTSPELL = "BTSPELL";
	static final String BTPRINTLOCALOMS = "BTPRINTLOCALOMS";
	static final String BTPRINTOMS = "BTPRINTOMS";
	static final String BTPDFEXPORT = "BTPDFEXPORT";
	static final String BTSEARCH = "BTSEARCH";
	static final String BTSEARCHBOOKMARK = "BTSEARCHBOOKMARK";
	static final String BTBOOKMARK = "BTBOOKMARK";

	static final String BTREDO = "BTREDO";

	/**
	 * DIFF and BTDIFF are a pair, and BTVERSIONS pairs with VERSIONS from the first block.
	 */
	static final String DIFF = "DIFF";
	static final String BTDIFF = "BTDIFF";
	static final String BTVERSIONS = "BTVERSIONS";

	static final String BTEXIT = "BTEXIT";
	static final String BTREFRESHDOC = "BTREFRESHDOC";
	static final String MULTIWORDSEARCHCOMBO = "MULTIWORDSEARCHCOMBO";
	static final String GOTOSRCLINE = "GOTOSRCLINE";
	static final String BTTABDIALOG = "BTTABDIALOG";
	static final String BTTABINSROW = "BTTABINSROW";
	static final String BTTABINSCOL = "BTTABINSCOL";

	static final String POSTBOX = "POSTBOX";
	static final String GROUPPOSTBOX = "GROUPPOSTBOX";
	static final String NEWFOLDER = "NEWFOLDER";
	static final String DELFOLDER = "DELFOLDER";
	static final String DOCUMENTFOLDERS = "DOCUMENTFOLDERS";
	static final String BTTABDELROW = "BTTABDELROW";
	static final String BTTABDELCOL = "BTTABDELCOL";
	static final String BTTABDEL = "BTTABDEL";
	static final String BTTABMERGECELLS = "BTTABMERGECELLS";
	static final String BTTABSPLITCELLS = "BTTABSPLITCELLS";

	static final String NOTIZ = "NOTIZ";
	static final String GOTOIMGSRC = "GOTOIMGSRC";

	/**
	 * NEU, FILENEW and BTNEW are three keys with distinct values.
	 */
	static final String NEU = "NEU";
	static final String RULER = "RULER";
	static final String VWPICT = "VWPICT";
	static final String VWPARBR = "VWPARBR";

	/**
	 * The VW keys are split across the class, with VWBL and VWOL in the first block and VWPICT,
	 * VWPARBR, VWVARIABLE and VWMODELSEP here.
	 */
	static final String VWVARIABLE = "VWVARIABLE";
	static final String VWMODELSEP = "VWMODELSEP";

	static final String BTHLPCONT = "BTHLPCONT";

	/**
	 * BOOKMARK is a suffix of BTBOOKMARK, EDSEARCHBOOKMARK and BTSEARCHBOOKMARK, so an
	 * endsWith(BOOKMARK) test matches all four keys.
	 */
	static final String BOOKMARK = "BOOKMARK";

	/**
	 * EDDOCHEAD pairs with BTDOCHEAD from the toolbar section, another pair split across the
	 * class.
	 */
	static final String EDDOCHEAD = "EDDOCHEAD";
	static final String FLOATTOOLB = "FLOATTOOLB";
}
