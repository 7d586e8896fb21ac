/*
 * Defines a fixed set of inline command instances, plus UNKNOWN for anything unrecognized. Each
 * instance pairs a numeric ID, an upper-case keyword and a flag for whether the command takes
 * parameters. getCommand(String, int) handles text: it hashes the one or two characters after a
 * '<' into a switch, then confirms the full keyword with compare. getCommand(int) maps a stored ID
 * back to the shared instance. The constructor is private, so the static constants are the only
 * instances, and equality and hashing depend only on the ID.
 */
package de.dorrevia.mtext.editor.model;

public class MTextInlineCommand {
	/**
	 * Upper-case keyword that compare checks after the '<'; getValue and toString return it.
	 */
	private final String mCommand;
	/**
	 * Numeric ID; equals and hashCode use nothing else.
	 */
	private final int mIdent;
	/**
	 * Whether the command accepts parameters; only IMG, LINK, NOTE and STYLE are created with
	 * true.
	 */
	private final boolean mSupportsParams;

	/**
	 * Both lookups return this when nothing matches. Its ID of -1 lies outside the 1 to 34 range
	 * used by the real commands.
	 */
	public static final int UNKNOWN_ID = -1;
	public static final MTextInlineCommand UNKNOWN = new MTextInlineCommand(
			UNKNOWN_ID, "", false);

	public static final int IMG_ID = 1;
	public static final String IMG_VAL = "IMG";
	public static final MTextInlineCommand IMG = new MTextInlineCommand(IMG_ID, IMG_VAL, true);

	public static final int LINK_ID = 2;
	public static final String LINK_VAL = "LINK";
	public static final MTextInlineCommand LINK = new MTextInlineCommand(LINK_ID, LINK_VAL, true);
	
	public static final int NOTE_ID = 3;
	public static final String NOTE_VAL = "NOTE";
	public static final MTextInlineCommand NOTE = new MTextInlineCommand(NOTE_ID, NOTE_VAL, true);

	public static final int STYLE_ID = 4;
	public static final String STYLE_VAL = "STYLE";
	public static final MTextInlineCommand STYLE = new MTextInlineCommand(STYLE_ID, STYLE_VAL, true);

	public static final int NCC_ID = 5;
	public static final String NCC_VAL = "NCC";
	public static final MTextInlineCommand NCC = new MTextInlineCommand(NCC_ID, NCC_VAL, false);

	public static final int C_ID = 6;
	public static final String C_VAL = "C";
	public static final MTextInlineCommand C = new MTextInlineCommand(C_ID, C_VAL, false);

	public static final int D_ID = 7;
	public static final String D_VAL = "D";
	public static final MTextInlineCommand D = new MTextInlineCommand(D_ID, D_VAL, false);

	public static final int F_ID = 8;
	public static final String F_VAL = "F";
	public static final MTextInlineCommand F = new MTextInlineCommand(F_ID, F_VAL, false);

	public static final int N_ID = 9;
	public static final String N_VAL = "N";
	public static final MTextInlineCommand N = new MTextInlineCommand(N_ID, N_VAL, false);

	public static final int I_ID = 10;
	public static final String I_VAL = "I";
	public static final MTextInlineCommand I = new MTextInlineCommand(I_ID, I_VAL, false);

	public static final int L_ID = 11;
	public static final String L_VAL = "L";
	public static final MTextInlineCommand L = new MTextInlineCommand(L_ID, L_VAL, false);

	public static final int K_ID = 12;
	public static final String K_VAL = "K";
	public static final MTextInlineCommand K = new MTextInlineCommand(K_ID, K_VAL, false);

	public static final int J_ID = 13;
	public static final String J_VAL = "J";
	public static final MTextInlineCommand J = new MTextInlineCommand(J_ID, J_VAL, false);

	public static final int U_ID = 14;
	public static final String U_VAL = "U";
	public static final MTextInlineCommand U = new MTextInlineCommand(U_ID, U_VAL, false);

	public static final int G_ID = 15;
	public static final String G_VAL = "G";
	public static final MTextInlineCommand G = new MTextInlineCommand(G_ID, G_VAL, false);

	public static final int R_ID = 16;
	public static final String R_VAL = "R";
	public static final MTextInlineCommand R = new MTextInlineCommand(R_ID, R_VAL, false);

	public static final int S_ID = 17;
	public static final String S_VAL = "S";
	public static final MTextInlineCommand S = new MTextInlineCommand(S_ID, S_VAL, false);

	public static final int X_ID = 18;
	public static final String X_VAL = "X";
	public static final MTextInlineCommand X = new MTextInlineCommand(X_ID, X_VAL, false);

	public static final int Y_ID = 19;
	public static final String Y_VAL = "Y";
	public static final MTextInlineCommand Y = new MTextInlineCommand(Y_ID, Y_VAL, false);

	public static final int H_ID = 20;
	public static final String H_VAL = "H";
	public static final MTextInlineCommand H = new MTextInlineCommand(H_ID, H_VAL, false);

	public static final int T_ID = 21;
	public static final String T_VAL = "T";
	public static final MTextInlineCommand T = new MTextInlineCommand(T_ID, T_VAL, false);

	public static final int P_ID = 22;
	public static final String P_VAL = "P";
	public static final MTextInlineCommand P = new MTextInlineCommand(P_ID, P_VAL, false);

	public static final int Q_ID = 23;
	public static final String Q_VAL = "Q";
	public static final MTextInlineCommand Q = new MTextInlineCommand(Q_ID, Q_VAL, false);

	// Font commands
	public static final int F0_ID = 24;
	public static final String F0_VAL = "F0";
	public static final MTextInlineCommand F0 = new MTextInlineCommand(F0_ID, F0_VAL, false);

	public static final int F1_ID = 25;
	public static final String F1_VAL = "F1";
	public static final MTextInlineCommand F1 = new MTextInlineCommand(F1_ID, F1_VAL, false);

	public static final int F2_ID = 26;
	public static final String F2_VAL = "F2";
	public static final MTextInlineCommand F2 = new MTextInlineCommand(F2_ID, F2_VAL, false);

	public static final int F3_ID = 27;
	public static final String F3_VAL = "F3";
	public static final MTextInlineCommand F3 = new MTextInlineCommand(F3_ID, F3_VAL, false);

	public static final int F4_ID = 28;
	public static final String F4_VAL = "F4";
	public static final MTextInlineCommand F4 = new MTextInlineCommand(F4_ID, F4_VAL, false);

	public static final int F5_ID = 29;
	public static final String F5_VAL = "F5";
	public static final MTextInlineCommand F5 = new MTextInlineCommand(F5_ID, F5_VAL, false);

	public static final int F6_ID = 30;
	public static final String F6_VAL = "F6";
	public static final MTextInlineCommand F6 = new MTextInlineCommand(F6_ID, F6_VAL, false);

	public static final int F7_ID = 31;
	public static final String F7_VAL = "F7";
	public static final MTextInlineCommand F7 = new MTextInlineCommand(F7_ID, F7_VAL, false);

	public static final int F8_ID = 32;
	public static final String F8_VAL = "F8";
	public static final MTextInlineCommand F8 = new MTextInlineCommand(F8_ID, F8_VAL, false);

	public static final int F9_ID = 33;
	public static final String F9_VAL = "F9";
	public static final MTextInlineCommand F9 = new MTextInlineCommand(F9_ID, F9_VAL, false);

	/**
	 * FD, F0 to F9 and F all start with 'F', so getCommand tells them apart only by the second
	 * character.
	 */
	public static final int FD_ID = 34;
	public static final String FD_VAL = "FD";
	public static final MTextInlineCommand FD = new MTextInlineCommand(FD_ID, FD_VAL, false);

	private MTextInlineCommand(int ident, String command,
		boolean supportsparams) {
		mIdent = ident;
		mCommand = command;
		mSupportsParams = supportsparams;
	}

	public int getIdent() {
		return mIdent;
	}

	public String getValue() {
		return mCommand;
	}

	public boolean isSupportsParams() {
		return mSupportsParams;
	}

	/**
	 * Returns the ID itself, which stays consistent with equals because equals also compares only
	 * the ID.
	 */
	@Override
	public int hashCode() {
		return mIdent;
	}

	/**
	 * Two instances are equal exactly when their IDs match; the keyword and the parameter flag are
	 * not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MTextInlineCommand))
			return false;
		final MTextInlineCommand that = (MTextInlineCommand) obj;
		if (this.mIdent != that.mIdent)
			return false;
		return true;
	}

	/**
	 * Expects pos to point at the '<' of a candidate command in src. Returns UNKNOWN when fewer
	 * than two characters remain from pos, when the hash has no case, or when compare rejects the
	 * text. Matching ignores case because the characters from src are upper-cased and every
	 * keyword is upper case.
	 */
	public static MTextInlineCommand getCommand(String src, int pos) {
		MTextInlineCommand rc = UNKNOWN;
		final int cmdlen = src.length();
		// Needs the '<' and at least one more character; for example, src "<" at pos 0 gives 1 - 0
		// = 1 and returns UNKNOWN at once.
		if (cmdlen - pos < 2)
			return rc;

		// The slot is built from the two characters following '<';
		// '>' (0x3e) stands in when only one character follows.
		final int c1 = Character.toUpperCase(src.charAt(pos + 1));
		final int c2 = (cmdlen - pos > 2) ? Character.toUpperCase(src
			.charAt(pos + 2)) : 0x3e;
		// Worked example: for "<c>" at pos 0, c1 = 'C' (67) and c2 = '>' (62), so 67 + 62 * 31 =
		// 1989, which is the C case. For "<F1>", 'F' (70) + 31 * '1' (49) = 1589, which is the F1
		// case. Every case constant must stay distinct, or the switch will not compile.
		switch (c1 + c2 * 31) {
			// Each one-letter command pairs its letter with '>', so it is found only when '>'
			// follows the letter directly. "<C x>" hashes 67 + 31 * 32 = 1059, matches no case,
			// and returns UNKNOWN.
			case 'C' + 31 * 0x3e: {
				if (compare(pos, src, C_VAL))
					rc = C;
				break;
			}
			case 'D' + 31 * 0x3e: {
				if (compare(pos, src, D_VAL))
					rc = D;
				break;
			}
			// The F family shares c1 = 'F'. The second character then picks F0 to F9 or FD, and
			// '>' picks plain F.
			case 'F' + 31 * '0': {
				if (compare(pos, src, F0_VAL))
					rc = F0;
				break;
			}
			case 'F' + 31 * '1': {
				if (compare(pos, src, F1_VAL))
					rc = F1;
				break;
			}
			case 'F' + 31 * '2': {
				if (compare(pos, src, F2_VAL))
					rc = F2;
				break;
			}
			case 'F' + 31 * '3': {
				if (compare(pos, src, F3_VAL))
					rc = F3;
				break;
			}
			case 'F' + 31 * '4': {
				if (compare(pos, src, F4_VAL))
					rc = F4;
				break;
			}
			case 'F' + 31 * '5': {
				if (compare(pos, src, F5_VAL))
					rc = F5;
				break;
			}
			case 'F' + 31 * '6': {
				if (compare(pos, src, F6_VAL))
					rc = F6;
				break;
			}
			case 'F' + 31 * '7': {
				if (compare(pos, src, F7_VAL))
					rc = F7;
				break;
			}
			case 'F' + 31 * '8': {
				if (compare(pos, src, F8_VAL))
					rc = F8;
				break;
			}
			case 'F' + 31 * '9': {
				if (compare(pos, src, F9_VAL))
					rc = F9;
				break;
			}
			case 'F' + 31 * 'D': {
				if (compare(pos, src, FD_VAL))
					rc = FD;
				break;
			}
			case 'F' + 31 * 0x3e: {
				if (compare(pos, src, F_VAL))
					rc = F;
				break;
			}
			case 'G' + 31 * 0x3e: {
				if (compare(pos, src, G_VAL))
					rc = G;
				break;
			}
			case 'H' + 31 * 0x3e: {
				if (compare(pos, src, H_VAL))
					rc = H;
				break;
			}
			case 'I' + 31 * 0x3e: {
				if (compare(pos, src, I_VAL))
					rc = I;
				break;
			}
			case 'J' + 31 * 0x3e: {
				if (compare(pos, src, J_VAL))
					rc = J;
				break;
			}
			case 'K' + 31 * 0x3e: {
				if (compare(pos, src, K_VAL))
					rc = K;
				break;
			}
			case 'L' + 31 * 0x3e: {
				if (compare(pos, src, L_VAL))
					rc = L;
				break;
			}
			case 'N' + 31 * 0x3e: {
				if (compare(pos, src, N_VAL))
					rc = N;
				break;
			}
			case 'P' + 31 * 0x3e: {
				if (compare(pos, src, P_VAL))
					rc = P;
				break;
			}
			case 'Q' + 31 * 0x3e: {
				if (compare(pos, src, Q_VAL))
					rc = Q;
				break;
			}
			case 'R' + 31 * 0x3e: {
				if (compare(pos, src, R_VAL))
					rc = R;
				break;
			}
			case 'S' + 31 * 0x3e: {
				if (compare(pos, src, S_VAL))
					rc = S;
				break;
			}
			case 'T' + 31 * 0x3e: {
				if (compare(pos, src, T_VAL))
					rc = T;
				break;
			}
			case 'U' + 31 * 0x3e: {
				if (compare(pos, src, U_VAL))
					rc = U;
				break;
			}
			case 'X' + 31 * 0x3e: {
				if (compare(pos, src, X_VAL))
					rc = X;
				break;
			}
			case 'Y' + 31 * 0x3e: {
				if (compare(pos, src, Y_VAL))
					rc = Y;
				break;
			}
			// Multi-letter keywords are chosen by their first two letters only, and compare checks
			// the rest. For example, "<NCX>" reaches this case but ends as UNKNOWN.
			case 'N' + 31 * 'C': {
				if (compare(pos, src, NCC_VAL))
					rc = NCC;
				break;
			}
			case 'I' + 31 * 'M': {
				if (compare(pos, src, IMG_VAL))
					rc = IMG;
				break;
			}
			case 'L' + 31 * 'I': {
				if (compare(pos, src, LINK_VAL))
					rc = LINK;
				break;
			}
			case 'N' + 31 * 'O': {
				if (compare(pos, src, NOTE_VAL))
					rc = NOTE;
				break;
			}
			// A space may follow the keyword, so "<STYLE name>" matches STYLE; "<STX>" reaches
			// this case but fails compare.
			case 'S' + 31 * 'T': {
				if (compare(pos, src, STYLE_VAL))
					rc = STYLE;
				break;
			}
			default:
				break;
		}
		return rc;
	}

	/**
	 * Returns true only if src has '<' at pos, then the keyword in any case, then '>' or a space.
	 * The length test ensures there is room for the '<', the keyword and one terminator, which
	 * keeps every charAt call in bounds. For example, "<IMG src>" at pos 0 passes with the space
	 * at index 4.
	 */
	private static boolean compare(final int pos, final String src, final String cmd) {
		if (src.charAt(pos) != '<')
			return false;
		if (cmd.length() + 2 > src.length() - pos)
			return false;
		for (int i = 0; i < cmd.length(); ++i){
			if (Character.toUpperCase(src.charAt(i + pos + 1)) != cmd.charAt(i))
				return false;
		}
		char endChar = src.charAt(cmd.length() + pos + 1);
		// Any other character after the keyword, such as the 'X' in "<IMGX>", is rejected.
		if (endChar != '>' && endChar != ' ')
			return false;
		return true;
	}

	@Override
	public String toString() {
		return mCommand;
	}

	/**
	 * Inverse of getIdent: maps each ID constant to its shared instance. -1, 0 and any other
	 * unlisted value return UNKNOWN.
	 */
	public static MTextInlineCommand getCommand(final int value) {
		switch (value) {
			case IMG_ID:
				return IMG;
			case LINK_ID:
				return LINK;
			case NOTE_ID:
				return NOTE;
			case STYLE_ID:
				return STYLE;
			case NCC_ID:
				return NCC;
			case C_ID:
				return C;
			case D_ID:
				return D;
			case F_ID:
				return F;
			case N_ID:
				return N;
			case I_ID:
				return I;
			case L_ID:
				return L;
			case K_ID:
				return K;
			case J_ID:
				return J;
			case U_ID:
				return U;
			case G_ID:
				return G;
			case R_ID:
				return R;
			case S_ID:
				return S;
			case X_ID:
				return X;
			case Y_ID:
				return Y;
			case H_ID:
				return H;
			case T_ID:
				return T;
			case P_ID:
				return P;
			case Q_ID:
				return Q;
			case F0_ID:
				return F0;
			case F1_ID:
				return F1;
			case F2_ID:
				return F2;
			case F3_ID:
				return F3;
			case F4_ID:
				return F4;
			case F5_ID:
				return F5;
			case F6_ID:
				return F6;
			case F7_ID:
				return F7;
			case F8_ID:
				return F8;
			case F9_ID:
				return F9;
			case FD_ID:
				return FD;
			default: {
				return UNKNOWN;
			}
		}
	}

	/**
	 * Holds the 34 known commands, without UNKNOWN. It is declared after every constant because
	 * static fields initialize in text order, and declaring it earlier would fill it with nulls.
	 */
	public static final MTextInlineCommand[] ALL_COMMANDS = new MTextInlineCommand[] {
		IMG, LINK,
		NOTE, STYLE,
		NCC, C, D, F, N, I, L, K, J, U, G, R,
		S, X, Y, H, T, P, Q, F0, F1, F2, F3, F4, F5, F6, F7, F8, F9,
		FD
		};
}
