/*
 * Stores values in variables for LET and implied assignment. execute evaluates the right side of
 * the first =. assign checks the value against the type given by the name and formats it as text.
 * It then creates the variable, or an auto-sized array, when missing and writes it. Finally
 * assigned raises a VARCHANGE event and the DSP trace.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.Event;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.Variable;
import co.ellazo.babblecore.VariableType;
import co.ellazo.utils.PasUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StandardCommandIMPLIEDASSIGN extends CoreCommand {

	/**
	 * NAME [ (i[,j...]) ] = expression, also reached as LET.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int eq = tokens.indexOf(TokenType.ttASSIGNMENT, "=");
		// The = needs a name before it and an expression after it, so A= or =5 is a SYNTAX ERROR.
		if (eq < 1 || eq == tokens.size() - 1) throw new ESyntaxError("SYNTAX ERROR");
		Token value = caller.ParseTokensForResult(tokens.subList(eq + 1, tokens.size()));
		assign(caller, tokens.get(0), tokens.subList(1, eq), value, LPC);
		return result;
	}

	/**
	 * Stores value in the variable tvar (indexed by the bracket part index, which may be empty),
	 * creating it when absent. Also used by READ.
	 */
	public static void assign(Entity caller, Token tvar, TokenList index, Token value, CodeRef LPC) throws Exception {
		if (tvar.Type != TokenType.ttVARIABLE && tvar.Type != TokenType.ttKEYWORD) throw new ESyntaxError("SYNTAX ERROR");
		if (value.Type == TokenType.ttINVALID) throw new ESyntaxError("SYNTAX ERROR");
		String name = PasUtil.LowerCase(tvar.Content);
		VariableType kind = Entity.kindOfName(name);
		String s;
		if (kind == VariableType.vtSTRING) {
			if (value.Type != TokenType.ttSTRING) throw new ESyntaxError("TYPE MISMATCH ERROR");
			if (value.Content.length() > 255) throw new ESyntaxError("STRING TOO LONG ERROR");
			s = value.Content;
		} else {
			if (!value.IsNumeric()) throw new ESyntaxError("TYPE MISMATCH ERROR");
			// Integer variables accept -32767..32767, so 32768 and -32768 both fail.
			if (kind == VariableType.vtINTEGER && Math.abs(value.asNumeric()) >= 32768) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
			// Numbers are stored as text with at most eight decimals and a dot in every locale, so
			// 2.0 becomes 2 and 1/3 becomes .33333333.
			s = new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value.asNumeric());
		}
		int[] idx = null;
		if (index.size() > 0) idx = caller.IndicesFromTokens(index, "(", ")");
		Variable v = caller.GetVar(name);
		if (v == null) {
			if (idx == null) {
				v = new Variable(name, kind, s, true);
			} else {
				// Applesoft arrays need no DIM: each dimension gets the default bound.
				int[] dims = new int[idx.length];
				for (int i = 0; i < dims.length; i++) {
					// Each size is the default bound plus one, the same bound-to-size step DIM
					// uses.
					dims[i] = caller.Dialect.ArrayDimDefault + 1;
				}
				v = new Variable(name, kind, kind == VariableType.vtSTRING ? "" : "0", true, dims);
			}
			v.Owner = caller.Name;
			caller.CreateVarLower(name, v);
		}
		if (idx == null) {
			v.setContentScalar(s);
		} else {
			v.setContentByIndex(caller.Dialect.ArrayDimDefault, caller.Dialect.ArrayDimMax, idx, s);
		}
		// String stores report 0 as the event value, while numbers pass their integer value.
		assigned(caller, tvar, kind == VariableType.vtSTRING ? 0 : value.asInteger(), s, LPC);
	}

	/**
	 * After an assignment (both dialects): the VARCHANGE event, and the DSP line while the program
	 * runs.
	 */
	public static void assigned(Entity caller, Token tvar, int intValue, String s, CodeRef LPC) {
		String upper = PasUtil.UpperCase(tvar.Content);
		// The event is raised on every assignment, running or not; the trace below appears only
		// while the program runs.
		caller.VDU.handleEvent(new Event("VARCHANGE", upper, intValue));
		if (caller.DspVars.contains(PasUtil.LowerCase(tvar.Content)) && caller.State == EntityState.esRUNNING) {
			caller.VDU.flush();
			if (caller.VDU.CursorX != caller.VDU.Window.Left) caller.VDU.putStr("\r\n");
			caller.VDU.putStr("#" + PasUtil.IntToStr(LPC.Line) + " " + upper + "=" + s + "\r\n");
		}
	}

	public String syntax() {
		return "[LET] VAR[(I[,J...])] = EXPRESSION";
	}
}
