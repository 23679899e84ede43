/*
 * Implements the Integer BASIC dialect: it cuts source lines into typed tokens, runs one
 * statement's tokens through a table of command objects, evaluates expressions to a single integer
 * or string token, and serves DOS-style file and display commands. Tokenize walks the characters
 * and hands each finished chunk to Evaluate, which classifies it and may merge it into the
 * previous token; a false return from Evaluate makes Tokenize keep the rest of the line as one raw
 * token. executeDirectCommand routes a statement's token list to a registered command, a dynamic
 * code hook or the implied assignment, while parseTokensForResult reduces expressions, with
 * HPOpIndex choosing which operator folds next. Init must run before tokenizing, because Tokenize
 * and Evaluate read the command table and the variable suffixes that Init fills in.
 */
package co.ellazo.appleinteger;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.applesoft.StandardCommandCALL;
import co.ellazo.applesoft.StandardCommandCAT;
import co.ellazo.applesoft.StandardCommandCLEAR;
import co.ellazo.applesoft.StandardCommandDEL;
import co.ellazo.applesoft.StandardCommandDIALECT;
import co.ellazo.applesoft.StandardCommandDSP;
import co.ellazo.applesoft.StandardCommandEDIT;
import co.ellazo.applesoft.StandardCommandEND;
import co.ellazo.applesoft.StandardCommandFLUSH;
import co.ellazo.applesoft.StandardCommandGOSUB;
import co.ellazo.applesoft.StandardCommandGOTO;
import co.ellazo.applesoft.StandardCommandGR;
import co.ellazo.applesoft.StandardCommandHLIN;
import co.ellazo.applesoft.StandardCommandHTAB;
import co.ellazo.applesoft.StandardCommandINPUT;
import co.ellazo.applesoft.StandardCommandLIST;
import co.ellazo.applesoft.StandardCommandLOAD;
import co.ellazo.applesoft.StandardCommandNEW;
import co.ellazo.applesoft.StandardCommandNODSP;
import co.ellazo.applesoft.StandardCommandNOP;
import co.ellazo.applesoft.StandardCommandNOTRACE;
import co.ellazo.applesoft.StandardCommandPLOT;
import co.ellazo.applesoft.StandardCommandPOKE;
import co.ellazo.applesoft.StandardCommandPR;
import co.ellazo.applesoft.StandardCommandPRINT;
import co.ellazo.applesoft.StandardCommandREM;
import co.ellazo.applesoft.StandardCommandRUN;
import co.ellazo.applesoft.StandardCommandSAVE;
import co.ellazo.applesoft.StandardCommandTEXT;
import co.ellazo.applesoft.StandardCommandTRACE;
import co.ellazo.applesoft.StandardCommandVLIN;
import co.ellazo.applesoft.StandardCommandVTAB;
import co.ellazo.applesoft.StandardCommandXLIST;
import co.ellazo.applesoft.StandardFunctionABS;
import co.ellazo.applesoft.StandardFunctionASC;
import co.ellazo.applesoft.StandardFunctionLEN;
import co.ellazo.applesoft.StandardFunctionPDL;
import co.ellazo.applesoft.StandardFunctionPEEK;
import co.ellazo.applesoft.StandardFunctionSCRN;
import co.ellazo.applesoft.StandardFunctionSGN;
import co.ellazo.babblecode.DiaBCODE;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.Dialect;
import co.ellazo.babblecore.DynaCode;
import co.ellazo.babblecore.EDimensionsInvalid;
import co.ellazo.babblecore.EIndexOutOfBounds;
import co.ellazo.babblecore.ENotScalar;
import co.ellazo.babblecore.ERedeclaredConstant;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.ThreadedInterpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.VDU;
import co.ellazo.babblecore.Variable;
import co.ellazo.utils.FileUtil;
import co.ellazo.utils.PasUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Relies on the Dialect base for its command, function and dynamic-command tables, the
 * ImpliedAssign command and the Trace and Throttle settings, all of which the methods below read
 * or fill.
 */
public class DiaAppleInteger extends Dialect
{	/*
		Zuerst Operatoren mit hoechster Wertigkeit 
		^ MOD
		*  /
		+  -
		CMP NOT AND OR
	*/
	public int HPOpIndex(TokenList tl) {
		// Picks the operator the reduce loop in parseTokensForResult folds next. Each token gets a
		// score, power and MOD 500 down to OR 130, anything else 100; since only a strictly higher
		// score replaces the current best, the leftmost of several equal-priority operators wins,
		// which gives left-to-right evaluation. Example: ops [+, *, -] score 300, 400, 300, so
		// index 1 is returned.
		int result = -1;
		// Starts below the lowest possible score of 100, so any non-empty list yields a valid
		// index and result stays -1 only for an empty list.
		int hs = 1;
		for (int i=0;i<=tl.size()-1;i++) {
			Token tt=tl.get(i);
			// Operator:
			int sc = 0;
			if (tt.Content.equals("^") || tt.Content.toLowerCase().equals("mod")) {
				sc = 500; // Power
			} else if (tt.Content.equals("*") || tt.Content.equals("/")) {
				sc = 400; // Multiplication
			} else if (tt.Content.equals("+") || tt.Content.equals("-")) {
				sc=300; // Addition
	  		} else if (tt.Type == TokenType.ttCOMPARITOR || tt.Type == TokenType.ttASSIGNMENT) {
				// A plain '=' ranks with the comparisons because inside an expression it is
				// evaluated as an equality test, not a store.
				sc = 200;   // Comparison
    		} else if (tt.Type == TokenType.ttLOGIC) {
				String s = tt.Content.toLowerCase();
	    		if (s.equals("not")) {
	    			sc=150; // NOT
	    		} else if (s.equals("and")) {
	    			sc=140; // AND
	    		} else {
	    			// Any logic token other than NOT and AND lands here, including XOR, which the
	    			// reduce loop handles, so XOR binds as loosely as OR.
	    			sc=130; // OR
	    		}
	    	} else {
	    		sc = 100;
			}
			// Strict greater-than is what keeps equal priorities left-associative: for [-, +] the
			// '-' at index 0 is kept, so 5-2+1 gives 4, not 2.
			if (sc > hs){
				hs=sc;
				result=i;
			}
  		}
  		return result;
	}
    /**
     * Tells Tokenize whether ch ends the current chunk. Whitespace, arithmetic signs, brackets and
     * punctuation always break; '#' breaks except right after exactly 'pr' or 'in' in any case, so
     * PR# and IN# stay one chunk and match the pr# and in# keys that Init registers. Example:
     * chunk 'pr' with '#' gives false, chunk 'a' with '#' gives true.
     */
    public boolean IsBreakingCharacter(char ch,String vs,String chunk)
    {
        boolean result=false;
        // The dot is not in this set, so '1.5' is built as one chunk and reaches IsFloat whole.
        String bc=" \r\n\t+-*/@^()[]{}=;:,<>?";
        if (bc.indexOf(ch)>-1) result=true;
        if (ch=='#') {
            // Special In# or Pr# handling
            if (chunk.toLowerCase().equals("pr") || chunk.toLowerCase().equals("in"))  result=false;
            else result=true;
        }
        return result;
    }
	// Evaluate a chunk of characters, decide what to do (a flag gets returned to signal change in parsing (switch to string parsing or similar)):
	public boolean Evaluate(String chunk,TokenList tokens) {
		// Classifies one chunk and either pushes a new token or rewrites the last token in place.
		// The checks run in a fixed order, so a chunk that would pass several tests takes the
		// first type that matches, e.g. function before keyword and numbers before variable names.
		// Returns false only for a keyword whose command sets NoTokens, telling Tokenize to keep
		// the rest of the line unparsed; every other chunk, including an empty one, returns true.
		boolean result=true;
		// interpret chunk
		if (chunk.length() == 0) return result; // nothing
		// Starts invalid; a branch that merges the chunk into the previous token leaves it
		// invalid, so the push at the end is skipped.
		Token tok = new Token(TokenType.ttINVALID,"");
		if (IsFunction(chunk)) {
			tok.Type = TokenType.ttFUNCTION;
			tok.Content = PasUtil.UpperCase(chunk);
		} else if (IsDynaCommand(chunk)) {
			tok.Type = TokenType.ttDYNAMICKEYWORD;
			tok.Content = PasUtil.UpperCase(chunk); 
		} else if (IsDynaFunction(chunk)) {
			tok.Type = TokenType.ttDYNAMICFUNCTION;
			tok.Content = PasUtil.UpperCase(chunk); 
		} else if (IsKeyword(chunk)) {
			tok.Type = TokenType.ttKEYWORD; 
			tok.Content = PasUtil.UpperCase(chunk);
			// Commands is keyed by the lower-case name while the token carries the upper-case
			// form.
			result=!Commands.get(PasUtil.LowerCase(chunk)).NoTokens;
		} else if (IsLogic(chunk)) {
			tok.Type = TokenType.ttLOGIC; tok.Content = chunk; // AND NOT OR
		} else if (IsFloat(chunk)) {
			// A number right after a unary "-" operator token (one that follows no value) absorbs
			// the minus, so "-1" and "A*-1" end up with a single negative literal while "A-1"
			// stays a subtraction; the "-" token itself is rewritten, not a new token pushed.
			if (tokens.size()>0 && tokens.rPeek().Type == TokenType.ttOPERATOR && tokens.rPeek().Content.equals("-") && !minusFollowsValue(tokens)) {
				tokens.rPeek().Content = "-"+chunk;
				tokens.rPeek().Type = TokenType.ttNUMBER;
			} else {
				tok.Type = TokenType.ttNUMBER; tok.Content = chunk;
			}
		} else if (IsInteger(chunk)) {
			// Same unary-minus absorption as for floats, but the merged token keeps the integer
			// type.
			if (tokens.size()>0 && tokens.rPeek().Type == TokenType.ttOPERATOR && tokens.rPeek().Content.equals("-") && !minusFollowsValue(tokens)) {
				tokens.rPeek().Content = "-"+chunk;
				tokens.rPeek().Type = TokenType.ttINTEGER;
			} else {
				tok.Type = TokenType.ttINTEGER; tok.Content = chunk;
			}
		} else if (IsSeparator(chunk)) { // [,]
			// Exception for Integer BASIC: handle LOMEM: and HIMEM:
			if (chunk.equals(":") && tokens.size()>0 && (tokens.rPeek().Content.toLowerCase().equals("himem") || tokens.rPeek().Content.toLowerCase().equals("lomem"))) {
				// Integer BASIC writes HIMEM: and LOMEM: with a colon; gluing the colon on turns
				// the token into the himem: or lomem: keyword that Init registers instead of a
				// statement separator.
				tokens.rPeek().Content+=":";
				tokens.rPeek().Type = TokenType.ttKEYWORD;
			} else {
				tok.Type = TokenType.ttSEPARATOR; tok.Content = chunk;
			}
		} else if (IsType(chunk)) {
			tok.Type = TokenType.ttTYPE; tok.Content = chunk;
		} else if (IsOpenRBracket(chunk) || IsOpenSBracket(chunk) || IsOpenCBrace(chunk)) {
			tok.Type = TokenType.ttOBRACKET; tok.Content = chunk;// ( [ at moment: No distinction
		} else if (IsCloseRBracket(chunk) || IsCloseSBracket(chunk) || IsCloseCBrace(chunk)) {
			tok.Type = TokenType.ttCBRACKET; tok.Content = chunk; // ) ]
		} else if (IsOperator(chunk)) {
			tok.Type = TokenType.ttOPERATOR; tok.Content = chunk; // + - * /
		} else if (IsComparator(chunk)) {
			// If the PREVIOUS token was an ASSIGNMENT or COMPARATOR token, append chunk to that token
			// (e.g. ideally need to support a mix of [<]<[>]>[=])
			if (tokens.size()>0) {
				Token ptok = tokens.rPeek();
				// An '=' followed by '<' or '>' merges into '=<' or '=>'; after '=' any other
				// comparator chunk starts a new comparator token.
				if (ptok.Type == TokenType.ttASSIGNMENT && ptok.Content.equals("=")) {
					if (chunk.equals(">") || chunk.equals("<")) {
						ptok.Content+=chunk; // =< => =>
					} else {					
						tok.Type = TokenType.ttCOMPARITOR; tok.Content = chunk; // < > 
					}
				} else if (ptok.Type == TokenType.ttCOMPARITOR) {
					// Runs of comparator chunks join into one token, so '<' followed by '>' gives
					// '<>', which the reduce loop treats the same as '#'.
					ptok.Content+=chunk; // >= <= <> #
				} else {
					tok.Type = TokenType.ttCOMPARITOR; tok.Content = chunk; // < > 
				}
			} else {
				tok.Type = TokenType.ttCOMPARITOR; tok.Content = chunk; // < > 
			}
		} else if (IsAssignment(chunk)) {
			if (tokens.size()>0) {
				Token ptok = tokens.rPeek();
				// A comparator followed by '=' becomes '<=' or '>='; the tests for these spellings
				// live in the comparison branch of parseTokensForResult.
				if (ptok.Type == TokenType.ttCOMPARITOR && chunk.equals("=")) {
					ptok.Content+="="; // =<= =>= =#=
				} else {
					tok.Type = TokenType.ttASSIGNMENT; tok.Content = chunk; // = 
				}
			} else {
				tok.Type = TokenType.ttASSIGNMENT; tok.Content = chunk; // = 
			}
		} else if (IsVariableName(chunk)) {
    		tok.Type = TokenType.ttVARIABLE; tok.Content = chunk; // Variablen
    	} else if (IsString(chunk)) {
    		tok.Type = TokenType.ttSTRING;    // STRINGS with inverted commas.
            // Strip off the quotes and set the high bit of every character
            chunk=PasUtil.Copy(chunk,2,chunk.length()-2);
            // The Copy call has dropped the first and last character, the quotes, so only the
            // literal's text is converted.
            char[] tmp = chunk.toCharArray();
            for (int i=0;i<tmp.length;i++) {
                // Clears bit 7 and adds 128, so every character ends up in 128..255 whatever its
                // original high bit; 'A' (65) becomes 193, so a string literal never holds plain
                // 7-bit codes.
                tmp[i]=(char)((tmp[i]&0x7F)+128);
            }
            chunk=new String(tmp);
    		tok.Content = chunk;
    	} // Comment is not handled here...
    	if (tok.Type != TokenType.ttINVALID) {
	    	// Negative Zahlen:
	    	if (tok.Type == TokenType.ttNUMBER && tokens.size()>=2) {
	    		// Second pass for negative literals: when the tokens end in an assignment or
	    		// comparator followed by '-', that '-' token itself becomes the negative number,
	    		// so 'A=-2.5' ends with '=' and '-2.5' instead of '=', '-', '2.5'. Only ttNUMBER
	    		// chunks that the float branch did not already absorb reach this test.
	    		if (tokens.rPeek().Type == TokenType.ttOPERATOR && tokens.rPeek().Content.equals("-") && tokens.get(tokens.size()-2).isType(TokenType.ttASSIGNMENT , TokenType.ttCOMPARITOR)) {
	    			// Letzten ersetzen...
	    			tokens.get(tokens.size()-1).Type = TokenType.ttNUMBER;
	    			tokens.get(tokens.size()-1).Content = '-'+tok.Content;
	    		} else {
	    			tokens.push(tok);	    			
	    		}
	    	} else {
		    	tokens.push(tok);
	    	}
    	}
		return result;
	}
    public void handleException(Entity ent,Exception e) throws ESyntaxError
    {
        ent.VDU.flush();
        // The flush comes first so pending output is on screen before the cursor column is tested;
        // a new line is started only if the cursor sits mid-line.
        if (ent.VDU.CursorX!=0) ent.VDU.putStr("\r\n");
        e.printStackTrace();
        String msg = e.getMessage();
        ent.VDU.putStr("*** " + PasUtil.UpperCase(msg));
        if ((ent.State==EntityState.esRUNNING || ent.State==EntityState.esDIRECTRUNNING) && !ent.HandleError()){
            if (ent.State==EntityState.esRUNNING) {
                ent.VDU.putStr(" at line " + PasUtil.IntToStr(ent.PC.Line));
            }
            try {
                ent.Halt();
            } catch (Exception ee) {}
        }
        ent.VDU.putStr("\r\n");
    }
    /**
     * Sets up the screen when this dialect takes over: prompt '>', cleared display and a banner
     * line, then the tab width used for PRINT spacing.
     */
    public void initVDU(VDU v)
    {
        v.Prompt=">";
        v.clrHome();

        v.putStr("Integer BASIC (GAME BASIC)\r\n");
        // Integer BASIC tabstops are every 8 characters.
        v.TabWidth = 8;
    }
	/**
	 * Besides the arithmetic signs it accepts '&', '|', ';', '@' and MOD in any case. The reduce
	 * loop in parseTokensForResult has no case for '&', '|', ';' or '@', so reaching one of them
	 * there sets its error flag and the expression yields an invalid token.
	 */
	public boolean IsOperator(String ch) {
		boolean result = ch.equals("+") || ch.equals("-") || ch.equals("/") || ch.equals("*") || ch.equals("^") || ch.equals("&") || ch.equals("|") || PasUtil.LowerCase(ch).equals("mod") || ch.equals(";") || ch.equals("@");
	    return result;
	}
    /**
     * Executes one statement given as its token list; the first token decides the route. A leading
     * line number is consumed and nothing else runs, a dynamic keyword calls its hook with the
     * remaining tokens, a keyword runs its registered command, and a variable goes to the implied
     * assignment. Failures inside a command go to handleException instead of leaving this method;
     * only unbalanced brackets and an unusable first token throw SYNTAX ERROR directly.
     */
    public void executeDirectCommand(TokenList tl,Entity ent,Algorithm Scope,CodeRef LPC) throws ESyntaxError
    {
        // Check brackets...
        if (netBracketCount(tl)!=0) throw new ESyntaxError("SYNTAX ERROR");
        // Special case: First *keyword* is a variable-assignment if there is an assignment _somewhere_:
        if (tl.size()>0) {
            // A leading keyword followed by '=' or '(' with an assignment found after the first
            // token is a variable spelled like a keyword, e.g. 'STEP=5', which Tokenize has cut as
            // the keyword STEP; retyping it sends the statement to the implied assignment. IF is
            // excluded because its condition can contain '=' and must stay a command.
            if (tl.lPeek().Type==TokenType.ttKEYWORD && !tl.lPeek().Content.toLowerCase().equals("if")) {
                // [var]=...
                //       ...([...])=...
                int x = findAssignmentSymbol(tl);
                if (x>0) {
                    if (tl.get(1).Type == TokenType.ttASSIGNMENT || tl.get(1).Type==TokenType.ttOBRACKET) tl.lPeek().Type=TokenType.ttVARIABLE;
                }
            }
        }
        Token tok;
        // Trace output prefixes each executed program statement with '#' and its line number, e.g.
        // '#100 '; statements typed in direct mode are not traced.
        if (Trace && ent.State==EntityState.esRUNNING) {
            ent.VDU.putStr( "#"+PasUtil.IntToStr(LPC.Line) +" ");
        }
        // The first token is removed here; branches that need the full statement put it back with
        // unShift before passing the list on.
        tok=tl.shift();
        // Nothing after a leading number is run or reported as an error.
        if ((tok.Type==TokenType.ttNUMBER) || (tok.Type==TokenType.ttINTEGER)) {
            // Line numbers are not executed directly
        } else if (tok.Type==TokenType.ttDYNAMICKEYWORD) {
            String n=PasUtil.LowerCase(tok.Content);
            // An unknown dynamic keyword is silently ignored.
            if (DynaCommands.containsKey(n)) {
                DynaCode dcmd = DynaCommands.get(n);
                try {
                    // The hook starts at its lowest stored line, first statement, first token; an
                    // empty hook has lowIndex -1 and is rejected.
                    CodeRef cr = new CodeRef();
                    cr.Line = dcmd.Code.lowIndex();
                    cr.Statement=0;
                    cr.Token=0;
                    if (cr.Line == -1) throw new ESyntaxError("Dynamic Code Hook has no content");
                    // The remaining argument tokens go into a fresh list that the hook receives;
                    // the token objects themselves are shared with the caller's list.
                    TokenList ss = new TokenList();
                    // Tokenlist rekopieren
                    for (Token tok2:tl) {
                        ss.push(tok2);
                    }
                    // The call passes the lower-case command name joined with the entity's
                    // VarPrefix, the entity's current state and the dialect stored with the hook.
                    ent.Call(cr, dcmd.Code, ent.State,false, n + ent.VarPrefix,ss,dcmd.Dialect);
                } catch (Exception a) {
                    handleException(ent, a);
                }
            }
        } else if (tok.Type==TokenType.ttKEYWORD) {
            // Handle implied assignment to a keyword-named variable...
            if (tl.size()>0 && tl.lPeek().Type == TokenType.ttASSIGNMENT) {
                // 'KEYWORD = value' is also an assignment: the token is retyped and put back so
                // ImpliedAssign sees the whole 'name = expression' list.
                tok.Type = TokenType.ttVARIABLE;
                tl.unShift(tok);
                CoreCommand cmd = ImpliedAssign;
                try {
                    cmd.execute(ThreadedInterpreter.getInstance(),ent,tl,Scope,LPC);
                    // After an assignment the entity is made to wait Cost*100/Throttle
                    // nanoseconds, e.g. Cost 50 gives 50 ns at Throttle 100 and 100 ns at Throttle
                    // 50, so a lower Throttle slows execution.
                    ent.WaitUntil=System.nanoTime()+(int)(cmd.Cost*(100f/Throttle));
                } catch (Exception a) {
                    handleException(ent, a);
                }

            } else {
                String n=PasUtil.LowerCase(tok.Content);
                // A keyword with no entry in Commands does nothing, and this path sets no
                // WaitUntil delay.
                if (Commands.containsKey(n)) {
                    CoreCommand cmd=Commands.get(n);
                    try {
                        cmd.execute(ThreadedInterpreter.getInstance(),ent,tl,Scope,LPC);
                    } catch (Exception a) {
                        handleException(ent, a);
                    }
                }
            }
        } else if (tok.Type==TokenType.ttVARIABLE && ImpliedAssign!=null) {
            // Implied Assign: Assign only
            tl.unShift(tok);
            CoreCommand cmd = ImpliedAssign;
            try {
                cmd.execute(ThreadedInterpreter.getInstance(),ent,tl,Scope,LPC);
                ent.WaitUntil=System.nanoTime()+(int)(cmd.Cost*(100f/Throttle));
            } catch (Exception a) {
                handleException(ent, a);
            }
        } else {
            // Any other first token, such as a string, operator or bracket, is a syntax error; so
            // is a variable when no ImpliedAssign is set.
            throw new ESyntaxError("SYNTAX ERROR");
        }
    }
    /**
     * Fills the dialect's tables with commands and functions keyed by lower-case name, then sets
     * the dialect options. The ini file is read first with a DiaBCODE dialect; a read or syntax
     * failure is only printed, so the built-in commands still register. The keys matter beyond
     * dispatch: Tokenize cuts a chunk as soon as it equals a key, so no-op words such as then and
     * step still come out as separate tokens.
     */
    public void Init()
    {
        // Load command def from ini file:
        DiaBCODE diabc = new DiaBCODE();
        try {
            // Loaded before the AddCommand calls below, so a built-in registered under the same
            // name follows any definition from the ini file.
            LoadFromFile("dialect/integer.ini", diabc);
        } catch (ESyntaxError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Core commands:

        // special:
        AddCommand("flush",new StandardCommandFLUSH());

        // Apple II
        AddCommand("cat", new StandardCommandCAT());
        AddCommand("catalog", new StandardCommandCAT());

        // Integer BASIC
        AddCommand("xlist", new StandardCommandXLIST());
        AddCommand("edit", new StandardCommandEDIT());
        AddCommand("print", new StandardCommandPRINT());
        AddCommand("input", new StandardCommandINPUT().setHigh());
        // '?' is a breaking character, so it reaches Evaluate as its own chunk and needs this key
        // to dispatch as PRINT.
        AddCommand("?", new StandardCommandPRINT()); // Short form
        AddCommand("list", new StandardCommandLIST());
        AddCommand("run", new StandardCommandRUN());
        AddCommand("new", new StandardCommandNEW());
        AddCommand("goto", new StandardCommandGOTO());
        AddCommand("gosub", new StandardCommandGOSUB());
        AddCommand("return", new StandardCommandWozRETURN());
        AddCommand("rem", new StandardCommandREM()); // rem is never executed!
        AddCommand("end", new StandardCommandEND());

        AddCommand("then", new StandardCommandNOP()); // Not actually executed, just used for marking
        AddCommand("trace", new StandardCommandNOP()); // Not actually executed, just used for marking
        AddCommand("notrace", new StandardCommandNOP()); // Not actually executed, just used for marking
        AddCommand("call", new StandardCommandCALL());

        AddCommand("at", new StandardCommandNOP()); // Not actually executed, just used for marking
        AddCommand("to", new StandardCommandNOP()); // Not actually executed, just used for marking
        AddCommand("step", new StandardCommandNOP()); // Not actually executed, just used for marking


        AddCommand("if", new StandardCommandWozIF());

        AddCommand("save", new StandardCommandSAVE());
        AddCommand("load", new StandardCommandLOAD());

        AddCommand("for", new StandardCommandWozFOR());
        AddCommand("next", new StandardCommandWozNEXT());

        AddCommand("dim", new StandardCommandWozDIM());
        AddCommand("pop", new StandardCommandWozPOP());

        // Apple II additions / modifications
        AddCommand("text",new StandardCommandTEXT());
        AddCommand("gr", new StandardCommandGR());
        AddCommand("plot",new StandardCommandPLOT());
        AddCommand("hlin",new StandardCommandHLIN());
        AddCommand("vlin",new StandardCommandVLIN());
        AddCommand("poke", new StandardCommandPOKE());
        AddCommand("tab",new StandardCommandHTAB());
        AddCommand("vtab",new StandardCommandVTAB());
        AddCommand("clr",new StandardCommandCLEAR());
        AddCommand("del",new StandardCommandDEL());
        // Matches the single chunk that IsBreakingCharacter keeps together for PR#.
        AddCommand("pr#",new StandardCommandPR());
        AddCommand("in#",new StandardCommandNOP());
        AddCommand("lang",new StandardCommandDIALECT());
        // LET uses the same command class as ImpliedAssign, so 'LET A=1' and 'A=1' behave alike.
        AddCommand("let", new StandardCommandWozIMPLIEDASSIGN());

        AddCommand("trace",new StandardCommandTRACE());
        AddCommand("notrace",new StandardCommandNOTRACE());
        // Console display commands
        AddCommand("dsp",new StandardCommandDSP());
        AddCommand("nodsp",new StandardCommandNODSP());
        // Integer BASIC allows [line] HIMEM: and LOMEM:
        AddCommand("himem:",new StandardCommandNOP());
        AddCommand("lomem:",new StandardCommandNOP());
        // Implied assignment
        ImpliedAssign = new StandardCommandWozIMPLIEDASSIGN();


        // Core functions:
        AddFunction("abs",new StandardFunctionABS(0, 0, null));
        AddFunction("rnd",new StandardFunctionRND(0, 0, null));
        AddFunction("sgn",new StandardFunctionSGN(0, 0, null));
        AddFunction("asc",new StandardFunctionASC(0, 0, null));

        // Apple-II Additions
        AddFunction("len",new StandardFunctionLEN(0, 0, null));
        AddFunction("peek", new StandardFunctionPEEK(0, 0, null));
        AddFunction("scrn",new StandardFunctionSCRN(0, 0, null));
        AddFunction("pdl", new StandardFunctionPDL(0, 0, null));

        // Dialect settings:
        VarSuffixes="%$";
        ReverseCase=true; // All keywords are lower case normally. The input must be flipped to lower case and all chars flipped.
        ArrayDimDefault=10;   // Array maxindex+1
        // Passed together with ArrayDimDefault to getContentByIndex on every array read in
        // parseTokensForResult.
        ArrayDimMax=65535;
        IPS=-1;
        Title = "INTEGER";
    }

 	/**
 	 * Splits one source line into tokens in a single left-to-right pass, growing the current chunk
 	 * character by character and handing each finished chunk to Evaluate. inq and inqq track
 	 * single- and double-quoted text, inside which whitespace and breaking characters are kept. A
 	 * suffix from VarSuffixes ends the chunk with the suffix included, so 'A$' is one token. When
 	 * Evaluate returns false, the rest of the line is stored as one trimmed ttUNSTRING token and
 	 * parsing ends.
 	 */
 	public TokenList Tokenize(String s) {
		boolean inq = false;
		boolean inqq = false;
	    boolean cont = true;
		TokenList result = new TokenList();

		        inq=false;
        inqq=false;
        int idx=0;
        String chunk="";
        cont=true;
        while (idx < s.length()) {
          char ch=s.charAt(idx);
          if (IsWS(ch) && (inq||inqq)) {
            // WS in Q means we add it to the chunk. (that takes precedence over WS *always* separating chunks...
            chunk+=ch;
          } else if (IsVarSuffix(ch,VarSuffixes) && !inq && !inqq) {
            // Var suffix (takes precedence over breaking character...
            chunk+=ch;
            // and push immediately...
            if (chunk.length() > 0) { cont=Evaluate(chunk,result); chunk=""; }
          } else if (IsBreakingCharacter(ch,VarSuffixes,chunk) && !inq && !inqq) {
            // Numbers parsing. E- and E+ only continue a number when the chunk
            // starts with a digit and has a digit before the 'e'.
            if ((ch == '+' || ch == '-') &&
                (chunk.length()>=2) && (chunk.charAt(chunk.length()-1)=='e') &&
                IsDigit(chunk.charAt(0)) && IsDigit(chunk.charAt(chunk.length()-2))
                ) {
              // Floating-point literal.
              chunk+=ch;
            } else {
	            if (chunk.length() > 0) {
	             cont=Evaluate(chunk,result);
	             // A function name not followed by '(', either as this breaking character or as
	             // the next character, becomes a variable, so in 'X=LEN+1' the name LEN is read as
	             // a variable. Only one character ahead is checked, so 'LEN (A$)' with a space
	             // keeps its function type.
	             if (result.size()>0 && result.rPeek().Type == TokenType.ttFUNCTION) {
	               if (ch != '(' && (idx>=s.length()-1 || s.charAt(idx+1) !='(')) {
	                 result.rPeek().Type = TokenType.ttVARIABLE;
		           }
		         }
		         chunk="";
	            }
    	        // The breaking character itself, unless whitespace, becomes its own one-character
    	        // chunk such as '(' or '+'; whitespace only separates.
    	        if (!IsWS(ch)) {
            				chunk+=ch;
            				cont=Evaluate(chunk,result);
            				chunk="";
    	        }
  	       }
        	} else if (IsQ(ch) && !inqq) {
      			// An opening single quote flushes any pending chunk first; a closing one is
      			// appended and the text stays in the chunk until a later breaking character ends
      			// it.
      			if (chunk.length()>0 && !inq) { Evaluate(chunk,result); chunk="";	}
      			inq=!inq;
      			chunk+=ch;
    		} else if (IsQQ(ch) && !inq) {
	      		// Double quotes delimit string literals: an opening quote evaluates pending text
	      		// and starts a new chunk holding the quote, and the closing quote is appended so
	      		// the whole literal, quotes included, goes to Evaluate at once. Example:
	      		// 'PRINT"HI"' gives PRINT, then the chunk '"HI"'.
	      		if (chunk.length()>0 && !inqq) { Evaluate(chunk,result); chunk="\""; }
    	  		else if (chunk.length()>0 && inqq) { chunk+='"'; Evaluate(chunk,result); chunk=""; }
      			else chunk+=ch;
	      		inqq=!inqq;
    		} else {
      			chunk+=ch;
      			// A chunk is cut as soon as it spells a command, so "PRINTX" splits into PRINT and
      			// X. GO, TO, NEW, AT and CAT are excluded because they are prefixes of longer words
      			// such as GOTO, GOSUB, TOP, ATN and CATALOG.
      			if (Commands.containsKey(PasUtil.LowerCase(chunk)) && !chunk.toLowerCase().equals("go") && !chunk.toLowerCase().equals("to") && !chunk.toLowerCase().equals("new") && !chunk.toLowerCase().equals("at") && !chunk.toLowerCase().equals("cat") )										{
      				// Example: 'GOTO100' grows through 'G' and the excluded 'GO' and is cut at
      				// 'GOTO', leaving '100' to form its own chunk.
      				cont=Evaluate(chunk,result);
	        		chunk="";
    	  		}
    		}
    		idx++;
    		// idx has already moved past the current character, so the raw text starts right after
    		// the chunk whose command asked for it.
    		if (!cont) {
      			// Rest of chunk must not be parsed as per advice from command...
	     		// -> take all remaining characters from the source as a single big unparsed token:
	      		chunk="";
	  			while (idx < s.length()) {
  					chunk+=s.charAt(idx);
	  				idx++;
  				}
      			Token tt = new Token(TokenType.ttUNSTRING, chunk.trim());
	         	chunk="";
      			result.push(tt);
	        }
      }
      // A chunk left at the end of the line is evaluated too, its return flag ignored since
      // nothing remains to skip; a function name here cannot be followed by '(' and is turned into
      // a variable.
      if (chunk.length()>0) {
      		Evaluate(chunk,result);
      		if (result.size()>0 && result.rPeek().Type == TokenType.ttFUNCTION) {
                result.rPeek().Type = TokenType.ttVARIABLE;
            }
      		chunk= "";
      }
		return result;
	}
    /***
    Parse an expression
     ***/
    public Token parseTokensForResult(Entity ent,TokenList tokens) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar{
        // Evaluates an expression token list to one token. A scan splits the tokens into values
        // and ops, where ops[i] sits between values[i] and values[i+1]; bracketed parts, function
        // arguments and array indices are evaluated recursively as they are met. The reduce loop
        // then folds the highest-priority operator into its neighbours until no operator is left.
        // An empty list, too few values for an operator, an unknown operator or leftover values
        // give a ttINVALID token with empty content.
        TokenList subexpr = new TokenList();
        Token result = new Token(TokenType.ttINVALID,"");
        if (tokens.size()==0) { return result; }
        // Function tokens:
        // - don't consume parameters
        // Other functions:
        // - params are evaluated and pushed on the functions stack
        TokenList values = new TokenList();
        TokenList ops = new TokenList();

        // A leading sign gets a 0 in front, so '-A' evaluates as 0-A and the values stay one ahead
        // of the ops.
        if (tokens.get(0).Type==TokenType.ttOPERATOR) { // allow + or -
            values.push(new Token(TokenType.ttINTEGER,'0'));
        }

        int rbc=0;
        int cbc=0;
        int sbc=0;
        Token lasttok=null;
        boolean lastop=false;
        for (int tidx=0;tidx<tokens.size();tidx++) {
            Token tok= tokens.get(tidx);
            if (tok.Type==TokenType.ttNUMBER || tok.Type==TokenType.ttINTEGER || tok.Type==TokenType.ttSTRING || tok.Type==TokenType.ttBOOLEAN) {
                if (!lastop && lasttok!=null) ops.push(new Token(TokenType.ttOPERATOR,'+')); // Fake an operator to keep the expression valid. Not sure if this can cause problems elsewhere... i.e. A (B+C) -> A+(B+C)
                // A number is a number...
                values.push(tok);
                lastop=false;
            } else if (tok.Type==TokenType.ttASSIGNMENT) {
                // A plain '=' is therefore a test, e.g. '3=3' reduces to 1 and '3=4' to 0.
                ops.push(tok); // Comparison (result is boolean type)
                lastop=true;
            } else if (tok.Type==TokenType.ttCOMPARITOR) {
                ops.push(tok); // Comparison (result is boolean type)
                lastop=true;
            } else if (tok.Type==TokenType.ttLOGIC) {
                ops.push(tok);
                lastop=true;
            } else if (tok.Type==TokenType.ttOPERATOR) {
                // Unary Minus after Assignment or Comparison goes to *zero*:
                if (lasttok!=null && (
                        (lasttok.Type==TokenType.ttASSIGNMENT) || (lasttok.Type==TokenType.ttCOMPARITOR)
                ) && tok.Content.equals("-")) {
                    // Example: 'A<-1' pushes 0 before the '-', giving values [A,0,1] and ops
                    // [<,-]; the '-' outranks '<', so this becomes A < 0-1.
                    values.push(new Token(TokenType.ttNUMBER, '0'));
                }
                ops.push(tok); // e.g., * + etc.
                lastop=true;
            } else if (tok.Type==TokenType.ttFUNCTION) {
                if (!lastop && lasttok!=null) ops.push(new Token(TokenType.ttOPERATOR,'+')); // Fake an operator to keep the expression valid. Not sure if this can cause problems elsewhere... i.e. A (B+C) -> A+(B+C)
                // Functions are looked up by lower-case name; an unknown name is a syntax error.
                CoreFunction fun=Functions.get(PasUtil.LowerCase(tok.Content));
                if (fun == null) throw new ESyntaxError("unknown function: " + tok.Content);
                // Function parameters:
                TokenList par;

                // A function with declared parameters must be followed directly by '('; tokens are
                // then collected up to the matching ')', counting nested round brackets.
                if (fun.functionParams().size()>0) {
                    tidx++;
                    if (tidx>=tokens.size()) throw new ESyntaxError( fun.Name + " requires params (size)");
                    tok = tokens.get(tidx);
                    if (tok.Type != TokenType.ttOBRACKET || !tok.Content.equals("(") ) throw new ESyntaxError(fun.Name + " requires params: "+ tok.Content);
                    sbc=1;
                    tidx++; subexpr = new TokenList();
                    while (tidx<tokens.size() && sbc>0){
                        tok = tokens.get(tidx);
                        if (tok.Type == TokenType.ttOBRACKET && tok.Content.equals("(")) sbc++;
                        if (tok.Type == TokenType.ttCBRACKET && tok.Content.equals(")")) sbc--;
                        if (sbc>0) subexpr.push(tok); // Accomodate for (tail) recursion...
                        // Dont skip list end:
                        if (tidx < tokens.size() && sbc > 0) tidx++;
                    }

                    // Split the parameters at top-level commas.
                    TokenListArray tla = new TokenListArray();
                    TokenList exptok = new TokenList();
                    int blev=0;
                    for (Token tok1:subexpr) {
                        // Commas split arguments only at bracket depth 0, so 'F(A,G(B,C))' yields
                        // two arguments. An empty argument is dropped, so 'F(1,,2)' passes two
                        // values and the second lands in the first's neighbour position.
                        if (tok1.Type == TokenType.ttSEPARATOR && tok1.Content.equals(",") && blev==0) {
                            // End of expression...
                            if (exptok.size()>0) {
                                tla.add(exptok);
                                exptok=new TokenList();
                            }
                            continue;
                        }
                        if (tok1.Type == TokenType.ttOBRACKET && tok1.Content.equals("(")) blev++;
                        if (tok1.Type == TokenType.ttCBRACKET && tok1.Content.equals(")")) blev--;
                        // Add
                        exptok.push(tok1);
                    }
                    if (exptok.size()>0) {
                        tla.add(exptok);
                    }
                    // Parse params:
                    par = new TokenList();
                    for (TokenList exptok1:tla) {
                        // If it's a "raw" function, then just concatenate the tokenlists verbtim.
                        if (fun.Raw) {
                            // Push a comma
                            if (par.size()>0) par.push(new Token(TokenType.ttSEPARATOR,','));
                            for (Token tok1:exptok1) {
                                par.push(tok1);
                            }
                            continue;
                        }
                        // Each non-raw argument is evaluated recursively to a single token before
                        // the call.
                        tok = parseTokensForResult(ent, exptok1);
                        par.push(tok);
                    }
                } else {
                    // no params
                    par = new TokenList();
                }
                // Functions are single shared objects from the table, so the entity is set on the
                // object right before every call.
                fun.Entity = ent;

                // Execute function
                fun.functionExecute(par);

                //
                // Contract: functions will always produce at _least_ one return value
                //
                values.push(fun.Stack.pop());
                lastop=false;
            } else if ((tok.Type==TokenType.ttVARIABLE) || (tok.Type==TokenType.ttKEYWORD)) {
                //
                // Variable lookup. If array index, if in range
                //
                if (!lastop && lasttok!=null) ops.push(new Token(TokenType.ttOPERATOR,'+')); // Fake an operator to keep the expression valid. Not sure if this can cause problems elsewhere... i.e. A (B+C) -> A+(B+C)
                Token ntok;
                Variable v =null;
                String n=PasUtil.LowerCase(tok.Content);
                // Most accesses are local...
                if (ent.Local.containsKey(n)) {
                    v = ent.Local.get(n);
                } else {
                    if (ent.ExistsVar(n)){
                        v=ent.GetVar(n);
                    }
                }
                // An undefined name ending in '$' reads as an empty string, any other as 0; no
                // error is raised.
                if (v==null) {
                    // Undefined variables read as empty string or zero
                    if (n.charAt(n.length()-1)=='$') values.push(new Token(TokenType.ttSTRING,"")); else values.push(new Token(TokenType.ttNUMBER,'0'));
                } else {
                    // An array name must be followed by a bracketed index unless
                    // Variable.AssumeLowIndex is set, in which case every index is taken as 0 and
                    // the token after the name is stepped back so the main loop scans it normally.
                    if (v.IsArray()) {
                        boolean defindex = false;
                        tidx++;
                        if (tidx>=tokens.size()) {
                            // Without an index, the low index is used only if AssumeLowIndex is set.
                            if (Variable.AssumeLowIndex) { defindex=true; } else { throw new ESyntaxError(v.Name+" requires index"); }
                        } else {
                            tok = tokens.get(tidx);
                        }
                        if (!defindex) {
                            if (tok.Type != TokenType.ttOBRACKET || !tok.Content.equals("(")) {
                                if (Variable.AssumeLowIndex) { defindex=true; } else { throw new ESyntaxError(v.Name+" requires index"); }
                            }
                        }
                        if (defindex) tidx--;
                        if (!defindex) {
                            sbc=1;
                            tidx++; subexpr = new TokenList();
                            // The collected index tokens are rewrapped in '(' and ')' because
                            // IndicesFromTokens is given those characters as its delimiters.
                            subexpr.push(new Token(TokenType.ttOBRACKET, '('));
                            while (tidx<tokens.size() && sbc>0){
                                tok = tokens.get(tidx);
                                if (tok.Type == TokenType.ttOBRACKET && tok.Content.equals("(")) sbc++;
                                if (tok.Type == TokenType.ttCBRACKET && tok.Content.equals(")")) sbc--;
                                if (sbc>0) subexpr.push(tok); // recursive handling
                                // Dont skip list end:
                                if (tidx < tokens.size() && sbc > 0) tidx++;
                            }
                        }

                        int[] dl;
                        if (defindex) {
                            dl = new int[v.Dimensions.length];
                            for (int i=0;i<dl.length;i++) {
                                dl[i]=0;
                            }
                        } else {
                            // (Well, subexpr is a bracketed expression in a tokenlistarray. Just not fully parseable...)
                            subexpr.push(new Token(TokenType.ttCBRACKET,')'));

                            dl = ent.IndicesFromTokens(subexpr,"(",")");
                        }

                        // Access Variable *** ONLY IF ARRAY ***
                        ntok = new Token(TokenType.ttINVALID,v.getContentByIndex(ArrayDimDefault,ArrayDimMax,dl));

                        // The stored text is typed by the variable's kind; an expression
                        // variable's text is tokenized and evaluated again, so its value is
                        // computed anew on each read.
                        switch (v.Kind) {
                            case vtSTRING:
                                ntok.Type = TokenType.ttSTRING;
                                break;
                            case vtFLOAT:
                                ntok.Type = TokenType.ttNUMBER;
                                break;
                            case vtINTEGER:
                                ntok.Type = TokenType.ttINTEGER;
                                break;
                            case vtBOOLEAN:
                                ntok.Type = TokenType.ttBOOLEAN;
                                break;
                            case vtEXPRESSION:
                                TokenList exptok = Tokenize(v.getContentByIndex(ArrayDimDefault,ArrayDimMax,dl));
                                ntok=parseTokensForResult(ent,exptok);
                                break;
                        }
                        values.push(ntok);
                    } else {
                        // Access Variable
                        ntok = new Token(TokenType.ttINVALID,v.getContentScalar());
                        switch (v.Kind) {
                            case vtSTRING:
                                ntok.Type = TokenType.ttSTRING;
                                // A string variable may be followed by a substring selector
                                // counted from 1: A$(s) takes from position s to the end, A$(s,e)
                                // positions s through e. Example: with A$="HELLO", A$(2) gives
                                // "ELLO" and A$(2,4) gives "ELL". Without a following '(' the
                                // index steps back so the next token is scanned normally.
                                tidx++;
                                // Substring extraction from string is just STRING(startindex) or STRING(startindex,endindex)
                                // Note: This is not Applesoft BASIC
                                if (tidx<tokens.size()) {
                                    tok = tokens.get(tidx);
                                    if (tok.Type == TokenType.ttOBRACKET && tok.Content.equals("(")) {
                                        sbc=1;
                                        tidx++; subexpr = new TokenList();
                                        subexpr.push(new Token(TokenType.ttOBRACKET, '('));
                                        while (tidx<tokens.size() && sbc>0){
                                            tok = tokens.get(tidx);
                                            if (tok.Type == TokenType.ttOBRACKET && tok.Content.equals("(")) sbc++;
                                            if (tok.Type == TokenType.ttCBRACKET && tok.Content.equals(")")) sbc--;
                                            if (sbc>0) subexpr.push(tok); // recursive handling
                                            // Dont skip list end:
                                            if (tidx < tokens.size() && sbc > 0) tidx++;
                                        }

                                        subexpr.push(new Token(TokenType.ttCBRACKET,')'));
                                        int dl[] = ent.IndicesFromTokens(subexpr,"(",")");
                                        // More than two indices is an error.
                                        if (dl.length>2) throw new ESyntaxError("Bad string indices");
                                        if (dl.length==1) {
                                            ntok.Content=PasUtil.Copy(ntok.Content,dl[0],ntok.Content.length()-dl[0]+1);
                                        } else {
                                            ntok.Content=PasUtil.Copy(ntok.Content,dl[0],dl[1]-dl[0]+1);
                                        }
                                    } else {
                                        tidx--;
                                    }
                                } else {
                                    tidx--;
                                }
                                break;
                            case vtFLOAT:
                                ntok.Type = TokenType.ttNUMBER;
                                break;
                            case vtINTEGER:
                                ntok.Type = TokenType.ttINTEGER;
                                break;
                            case vtBOOLEAN:
                                ntok.Type = TokenType.ttBOOLEAN;
                                break;
                            case vtEXPRESSION:
                                TokenList exptok = Tokenize(v.getContentScalar());
                                ntok=parseTokensForResult(ent,exptok);
                                break;
                        }
                        values.push(ntok);
                    }
                    lastop=false;
                }
            } else if (tok.Type==TokenType.ttOBRACKET && tok.Content.equals("(")) {
                // (
                rbc=1;
                // Collects the tokens up to the matching ')', counting nested round brackets; the
                // brackets themselves are left out of subexpr.
                tidx++; subexpr = new TokenList();
                while (tidx<tokens.size() && rbc>0){
                    tok = tokens.get(tidx);
                    if (tok.Type == TokenType.ttOBRACKET && tok.Content.equals("(")) rbc++;
                    if (tok.Type == TokenType.ttCBRACKET && tok.Content.equals(")")) rbc--;
                    if (rbc>0) subexpr.push(tok); // recursive handling
                    // Dont skip list end:
                    if (tidx < tokens.size() && rbc > 0) tidx++;
                }
                // A '(' with no matching ')' before the end of the list is a syntax error.
                if (rbc>0) throw new ESyntaxError("SYNTAX ERROR");
                Token ntok = parseTokensForResult(ent,subexpr);
                values.push(ntok);
                lastop=false;
            }
            // lasttok is updated even for tokens no branch handles, such as separators, which are
            // otherwise skipped.
            lasttok=tok;
        }
        // Perform a procedural reduce using the operators.
        boolean err = false;
        // Each step removes one operator and replaces its operands with the result at the same
        // position, keeping the ops/values alignment. Example: '2+3*4' has values [2,3,4] and ops
        // [+,*]; HPOpIndex picks 1, so 3 and 4 become 12 giving [2,12], then + leaves [14].
        while (ops.size()>0 && !err) {
            // Get the index of the first operator with highest priority.
            int hpop = HPOpIndex(ops);
            // Get one operator and reduce two or one value
            Token op= ops.remove(hpop);
            // "fold"
            if (op.Type==TokenType.ttLOGIC){
                if (PasUtil.LowerCase(op.Content).equals("not")) {
                    Token a ;
                    // NOT is unary: it replaces the single value at its own position with 1 if
                    // that value is 0, else with 0.
                    a=values.remove(hpop);
                    Token ntok;
                    if (a.asInteger()!=0) ntok = new Token(TokenType.ttNUMBER, '0');
                    else			      ntok = new Token(TokenType.ttNUMBER, '1');
                    values.insert(hpop, ntok);
                } else if (PasUtil.LowerCase(op.Content).equals("and")) {
                    // When the operator index equals the last value index there is no value at
                    // hpop+1, so the operand pair shifts one place left.
                    if (hpop==values.size()-1) hpop--;
                    Token a ,b;
                    a=values.remove(hpop); b=values.remove(hpop);
                    // Any nonzero integer counts as true; AND and OR give 1 or 0, e.g. 2 AND 3
                    // gives 1.
                    int vv = (a.asInteger()!=0 && b.asInteger()!=0) ? 1 : 0;
                    Token ntok = new Token(TokenType.ttNUMBER, PasUtil.IntToStr(vv));
                    values.insert(hpop,ntok);
                } else if (PasUtil.LowerCase(op.Content).equals("or")) {
                    if (hpop==values.size()-1) hpop--;
                    Token a ,b;
                    a=values.remove(hpop);
                    b=values.remove(hpop);
                    int vv = (a.asInteger()==0 && b.asInteger()==0) ? 0 : 1;
                    Token ntok = new Token(TokenType.ttNUMBER,PasUtil.IntToStr(vv));
                    values.insert(hpop,ntok);
                } else if (PasUtil.LowerCase(op.Content).equals("xor")) {
                    if (hpop==values.size()-1) hpop--;
                    Token a ,b;
                    a=values.remove(hpop);
                    b=values.remove(hpop);
                    // XOR works bitwise on the integers, e.g. 6 XOR 3 gives 5, unlike AND and OR,
                    // which only give 0 or 1.
                    Token ntok = new Token(TokenType.ttNUMBER,PasUtil.IntToStr(a.asInteger() ^ b.asInteger()));
                    values.insert(hpop,ntok);
                }
            } else if (op.Type==TokenType.ttCOMPARITOR || op.Type==TokenType.ttASSIGNMENT) {
                // Fewer than two values returns the invalid result at once.
                if (values.size()<2) return result; // Nothing to do
                if (hpop==values.size()-1) hpop--;
                Token a ,b;
                a=values.remove(hpop);
                b=values.remove(hpop);
                // X<Y as well as X>Y
                if (a.IsNumeric() && b.IsNumeric()) {
                    double aa = a.asNumeric() ;
                    double bb = b.asNumeric() ;
                    boolean rrb = false;
                    // An unknown comparator sets err and the break leaves the whole reduce loop,
                    // so the invalid result is returned.
                    if (op.Content.equals(">"))           rrb = aa > bb;
                    else if (op.Content.equals("<"))      rrb = aa < bb;
                    else if (op.Content.equals(">="))     rrb = aa >= bb;
                    else if (op.Content.equals("<="))     rrb = aa <= bb;
                    else if (op.Content.equals("<>") || op.Content.equals("#"))      rrb = aa != bb;
                    else if (op.Content.equals("="))                                 rrb = aa == bb;
                    else {err = true; break; }

                    String n = "0";
                    if (rrb) n="1"; else n="0";
                    Token ntok = new Token(TokenType.ttNUMBER,n);
                    values.insert(hpop,ntok);
                } else if (a.IsNumeric() && b.IsNumeric()) {
                    // Numeric results above
                } else {
                    String n;
                    TokenType tt  = TokenType.ttNUMBER;
                    boolean rrb = false;
                    // Otherwise at least one operand is a string and both are compared by their
                    // text with String.compareTo, by character codes; a number compared with a
                    // string uses its digits, so 10 < "9" is true because '1' sorts before '9'.
                    if (op.Content.equals(">"))             rrb = a.Content.compareTo(b.Content) > 0;
                    else if (op.Content.equals("<"))        rrb = a.Content.compareTo(b.Content) < 0;
                    else if (op.Content.equals("<>") || op.Content.equals("#")) rrb = !a.Content.equals(b.Content);
                    else if (op.Content.equals(">="))       rrb = a.Content.compareTo(b.Content) >= 0;
                    else if (op.Content.equals("<="))       rrb = a.Content.compareTo(b.Content) <= 0;
                    else if (op.Content.equals("=") )       rrb = a.Content.equals(b.Content);
                    else {err = true; break; }
                    n = "0";
                    if (rrb) n="1";
                    Token ntok = new Token(tt,n);
                    values.insert(hpop,ntok);
                }
            } else if (op.Type==TokenType.ttOPERATOR) {
                // These can be numeric or string ops...
                if (values.size()<2) return result;
                if (hpop==values.size()-1) hpop--;
                Token a ,b;
                a=values.remove(hpop);
                b=values.remove(hpop);
                if (a.IsNumeric() && b.IsNumeric()) {
                    double aa = a.asNumeric() ;
                    double bb = b.asNumeric() ;
                    double rr=0;
                    // The int cast after every step truncates toward zero, so later steps see
                    // whole numbers, e.g. 7/2 gives 3 and -7/2 gives -3; division by zero reports
                    // '>32767 ERROR'.
                    if (op.Content.equals("+"))           rr = aa + bb;
                    else if (op.Content.equals("-"))      rr = aa - bb;
                    else if (op.Content.equals("*"))      rr = aa * bb;
                    else if (op.Content.equals("/"))      { if (bb==0) throw new ESyntaxError(">32767 ERROR"); rr = aa / bb; }
                    else if (op.Content.equals("^"))      rr = Math.pow(aa,bb);
                    else if (PasUtil.LowerCase(op.Content).equals("mod"))      rr = (int)aa % (int)bb;
                    else {err = true; break; }

                    // Force int.
                    rr = (int)rr;
                    String n = PasUtil.FormatFloat("",rr);
                    Token ntok = new Token(TokenType.ttNUMBER,n);
                    values.insert(hpop,ntok);
                } else if ((a.IsNumeric() && !b.IsNumeric()) || (b.IsNumeric() && !a.IsNumeric())) {
                    // String ops with numeric arg ...
                    TokenType tt  = TokenType.ttSTRING;
                    String rs;
                    // With one string and one number, + concatenates in operand order, - removes
                    // every occurrence of the right text from the left, e.g. "HELLO"-"L" gives
                    // "HEO", and * repeats the string by the number in either order, e.g. "AB"*3
                    // gives "ABABAB"; a zero or negative count gives an empty string.
                    if (op.Content.equals("+"))           rs = a.Content + b.Content;
                    else if (op.Content.equals("-"))      rs = a.Content.replace(b.Content,"");
                    else if (op.Content.equals("*"))      {
                        // Repeat a given number of times
                        int repeats = 0;
                        rs="";
                        String n = "";
                        if (a.IsNumeric()){
                            repeats=(int)a.asNumeric();
                            n = b.Content;
                        } else {
                            repeats=(int)b.asNumeric();
                            n = a.Content;
                        }
                        for (int i=1;i<=repeats;i++){
                            rs+=n;
                        }

                    }
                    else if (op.Content.equals("/"))      {
                        int repeats = 0;
                        tt = TokenType.ttINTEGER;
                        // TBD - this is just placeholder code for now...
                        rs = PasUtil.IntToStr(repeats);
                    }
                    else {err = true; break; }
                    Token ntok = new Token(tt,rs);
                    values.insert(hpop,ntok);
                } else if (!a.IsNumeric() && !b.IsNumeric()) {
                    TokenType tt  = TokenType.ttSTRING;
                    String rs ;
                    // Two strings support + and - as above; '*' and any other operator stop the
                    // reduce with err set.
                    if (op.Content.equals("+"))           rs = a.Content + b.Content;
                    else if (op.Content.equals("-"))      rs = a.Content.replace(b.Content,"");
                    else if (op.Content.equals("/"))      {
                        int repeats = 0;
                        tt = TokenType.ttINTEGER;
                        // TBD - this is just placeholder code for now...
                        rs = PasUtil.IntToStr(repeats);
                    }
                    else {err = true; break; }
                    Token ntok = new Token(tt,rs);
                    values.insert(hpop,ntok);
                }
            }
        }
        // Return last remaining item in values...
        if (!(err) && values.size()<=1) {
            result = values.pop();
            // (This prevents modification of result elsewhere)
            result=new Token(result.Type, ""+result.Content);
            // If the result is a numeric value: Truncate
            if (result.IsNumeric()) {
                double aa = Double.parseDouble(result.Content) ;
                result.Content = PasUtil.IntToStr((int)aa);
            }
            return result;
        } else {
            return result;
        }
    }
    /*
   Check that a relative file name does not leave its base folder.
  */
    private static boolean isWithinFolder(String rel) {
        // Walks the path segments, split at '/' or '\', keeping a depth count: a name goes one
        // level down, '..' one level up, and empty or '.' segments are ignored. It returns false
        // as soon as the depth would drop below the start. Example: 'a/../b' goes 1, 0, 1 and
        // passes, while 'a/../../b' reaches -1 and fails.
        int depth = 0;
        for (String seg : rel.split("[/\\\\]")) {
            if (seg.equals("..")) {
                depth--;
                if (depth < 0) return false;
            } else if (!seg.isEmpty() && !seg.equals(".")) {
                depth++;
            }
        }
        return true;
    }
    /*
   Invoke a dynamic command.
  */
    public void processDynamicCommand(Entity ent,String cmd) throws ESyntaxError
    {
        // Runs one DOS-style command given as text, chosen by comparing its first characters with
        // an upper-case command word, so the match is case-sensitive and whatever follows the word
        // is its argument. File names are joined to the entity's WorkDir, lower-cased and checked
        // with isWithinFolder before any file access. Data files use the '.d' extension and
        // binaries '.s'; reads look in external storage first and then the bundled listings
        // folder. A command matching no word does nothing.
        if (PasUtil.Copy(cmd, 1, 5).equals("BLOAD")) {
            // After the word, the argument splits at commas with surrounding spaces removed: the
            // file name first, then the options.
            String[] parts = PasUtil.Delete(cmd,1,5).trim().split("\\s*,\\s*");
            // The load address defaults to 0x4000 (16384); len -1 stands for the whole file.
            int addr = 0x4000;
            int len = -1;
            String filename = ent.WorkDir+parts[0];
            filename=filename.toLowerCase();
            // A name that would leave the work folder is reported as FILE NOT FOUND, the same as a
            // file that does not exist.
            if (!isWithinFolder(filename)) throw new ESyntaxError("FILE NOT FOUND");
            for (int i=1;i<parts.length;i++) {
                String option = parts[i];
                // Options are single-letter prefixes after the first comma: "A" sets the load
                // address, "L" the length, decimal or hexadecimal after "$"; any other letter is
                // ignored. An empty option between two commas makes charAt(0) throw, and any other
                // number gives SYNTAX ERROR.
                if (option.charAt(0)=='A'){
                    option=PasUtil.Delete(option,1,1);
                    addr = dosNumber(option);
                } else if (option.charAt(0)=='L'){
                    option=PasUtil.Delete(option,1,1);
                    len = dosNumber(option);
                }
            }
            // Try to load the file into main memory at addr. If a length is given, restrict the load to it.
            filename = filename.toLowerCase();
            FileHandle file;
            // A file in external storage wins over a bundled listing of the same name.
            if (Gdx.files.external(FileUtil.STORAGE+filename+".s").exists()) {
                filename = FileUtil.STORAGE+filename+".s";
                file = Gdx.files.external(filename);
            } else if (Gdx.files.internal("listings/"+filename+".s").exists()) {
                filename = "listings/"+filename+".s";
                file = Gdx.files.internal(filename);
            } else {
                throw new ESyntaxError("FILE NOT FOUND");
            }
            byte[] data = file.readBytes();
            int rl = data.length;
            // A length larger than the file is ignored, so at most the file's bytes are copied;
            // e.g. L100 on a 60-byte file copies 60.
            if (len!=-1){
                if (len<=rl) rl=len;
            }
            for (int i=0;i<rl;i++) {
                // Each byte is stored unsigned, 0..255, and the address wraps at 64K, so loading 2
                // bytes at $FFFF writes addresses 65535 and 0.
                ent.Memory[(addr+i)%65536]=data[i]&0xFF;
            }

        } else if (PasUtil.Copy(cmd, 1, 3).equals("RUN")) {
            // Nothing to do.

        } else if (PasUtil.Copy(cmd, 1, 5).equals("WRITE")) {
            // Here only the whole argument is trimmed; spaces around the comma are not stripped as
            // in BLOAD and READ.
            String[] parts = PasUtil.Delete(cmd,1,5).trim().split(",");
            if (!isWithinFolder(ent.WorkDir+parts[0].toLowerCase())) throw new ESyntaxError("SYNTAX ERROR");
            String fn = FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d";
            FileHandle fh = Gdx.files.external(fn);
            // Writing an empty string with append off empties an existing file or creates a new
            // one; OutChannel then receives the same storage path until CLOSE or OPEN clears it.
            fh.writeString("",false);
            ent.VDU.OutChannel=fn;
        } else if (PasUtil.Copy(cmd, 1, 4).equals("READ")) {
            String[] parts = PasUtil.Delete(cmd,1,4).trim().split("\\s*,\\s*");
            if (!isWithinFolder(ent.WorkDir+parts[0].toLowerCase())) throw new ESyntaxError("FILE NOT FOUND");
            String fn = FileUtil.STORAGE+ ent.WorkDir+parts[0].toLowerCase()+".d";
            int readFrom = 1;
            for (int i=1;i<parts.length;i++) {
                String option = parts[i];
                if (option.charAt(0)=='R'){
                    option=PasUtil.Delete(option,1,1);
                    readFrom = dosNumber(option);
                }
            }
            // The path built above is replaced by whichever location holds the file, external
            // storage checked first.
            if (Gdx.files.external( FileUtil.STORAGE+ ent.WorkDir+parts[0].toLowerCase() +".d").exists()) {
                fn = FileUtil.STORAGE+ ent.WorkDir+parts[0].toLowerCase() +".d";
            } else if (Gdx.files.internal("listings/"+ ent.WorkDir+parts[0].toLowerCase() +".d").exists()) {
                fn = "listings/"+ ent.WorkDir+parts[0].toLowerCase() +".d";
            } else {
                throw new ESyntaxError("FILE NOT FOUND");
            }
            try {
                ArrayList<String> text=FileUtil.readTextFile(fn);
                String t="";
                int lineNo=1;
                for (String l:text){
                    if (lineNo>=readFrom) {
                        // Each kept line ends with CRLF, and the whole text is handed to the VDU
                        // feed buffer for later INPUT, letter case swapped as the keyboard path
                        // swaps it back.
                        t+=l+"\r\n";
                    }
                    lineNo++;
                }
                ent.VDU.FeedBuffer=PasUtil.SwapCase(t);
            } catch (Exception e) {
                // Any failure while reading the text is reported as I/O ERROR.
                throw new ESyntaxError("I/O ERROR");
            }
        } else if (PasUtil.Copy(cmd, 1, 6).equals("APPEND")) {
            String[] parts = PasUtil.Delete(cmd,1,6).trim().split(",");
            if (!isWithinFolder(ent.WorkDir+parts[0].toLowerCase())) throw new ESyntaxError("SYNTAX ERROR");
            String fn = FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d";
            FileHandle fh = Gdx.files.external(fn);
            // Append mode keeps the existing content and creates the file if absent before
            // OutChannel is pointed at it.
            fh.writeString("",true);
            ent.VDU.OutChannel=fn;
        } else if (PasUtil.Copy(cmd, 1, 5).equals("CLOSE")) {
            // CLOSE and OPEN both just reset output redirection and pending input; their file-name
            // arguments are not used.
            ent.VDU.OutChannel="";
            ent.VDU.FeedBuffer="";
        } else if (PasUtil.Copy(cmd, 1, 4).equals("OPEN")) {
            ent.VDU.OutChannel="";
            ent.VDU.FeedBuffer="";
        } else if (PasUtil.Copy(cmd, 1, 3).equals("PR#")) {
            cmd = PasUtil.Delete(cmd,1,3).trim();
            // A missing or non-numeric slot leaves mode at -1, which matches no case, so nothing
            // happens.
            int mode=-1;
            try {
                mode = Integer.parseInt(cmd);
            } catch (NumberFormatException fe){

            }
            // PR#0 selects entry 5 and PR#3 entry 0 of the VDU's VideoModes list; other slots are
            // ignored. Both clear the screen and rebuild the window from the entity's memory,
            // which needs the entity's VDU to be an AppleVDU.
            switch (mode) {
                case 0:
                    ent.VDU.setVideoMode(ent.VDU.VideoModes.get(5));
                    ent.VDU.clrHome();
                    ((AppleVDU)ent.VDU).regenerateWindow(ent.Memory);
                    break;
                case 3:
                    ent.VDU.setVideoMode(ent.VDU.VideoModes.get(0));
                    ent.VDU.clrHome();
                    ((AppleVDU)ent.VDU).regenerateWindow(ent.Memory);
                    break;
            }
        }
    }
}
