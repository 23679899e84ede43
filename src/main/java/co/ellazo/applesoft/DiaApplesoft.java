/*
 * Turns Applesoft-style BASIC text into tokens, and token lists into single value tokens. It also
 * sets up this dialect's screen, command table, function table and disk-style commands. Tokenize
 * walks a line character by character and hands each finished chunk to Evaluate, which either
 * pushes a new token or merges the chunk into the last one, as it does for signs, two-character
 * comparators and HIMEM:/LOMEM:. parseTokensForResult sorts a token list into a value list and an
 * operator list, using recursion to resolve functions, FN calls, variables and brackets. It then
 * folds the operators in the precedence order chosen by HPOpIndex, with decideValueIndex locating
 * each operator's operands. Tokenize relies on the command table and VarSuffixes that Init fills.
 */
package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecode.DiaBCODE;
import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.Dialect;
import co.ellazo.babblecore.EDimensionsInvalid;
import co.ellazo.babblecore.EIndexOutOfBounds;
import co.ellazo.babblecore.ENotScalar;
import co.ellazo.babblecore.ERedeclaredConstant;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.MultiArgumentFunction;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.VDU;
import co.ellazo.babblecore.Variable;
import co.ellazo.babblecore.VariableType;
import co.ellazo.utils.FileUtil;
import co.ellazo.utils.PasUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class DiaApplesoft extends Dialect
{
	/**
	 * Maps an error message to an error record; handleException stores that record's code in
	 * entity memory.
	 */
	public CoreException ex = new CoreException();
	/**
	 * Classifies one chunk. Functions, dynamic commands, dynamic functions and keywords are tested
	 * before logic words, numbers, separators and punctuation, and the first matching test wins.
	 * Keywords, functions and dynamic words are stored upper case. An empty chunk adds nothing.
	 * Returns false only for a keyword whose command has NoTokens set, which tells Tokenize to
	 * take the rest of the statement as one raw token.
	 */
	@Override
	public boolean Evaluate(String chunk,TokenList tokens)
	{
		boolean result=true;
		if(chunk.length()==0) return result;
		Token tok=new Token(TokenType.ttINVALID,"");
		if(IsFunction(chunk))
		{
			tok.Type=TokenType.ttFUNCTION;
			tok.Content=chunk.toUpperCase();
		}
		else
		if(IsDynaCommand(chunk))
		{
			tok.Type=TokenType.ttDYNAMICKEYWORD;
			tok.Content=chunk.toUpperCase();
		}
		else
		if(IsDynaFunction(chunk))
		{
			tok.Type=TokenType.ttDYNAMICFUNCTION;
			tok.Content=chunk.toUpperCase();
		}
		else
		if(IsKeyword(chunk))
		{
			tok.Type=TokenType.ttKEYWORD;
			tok.Content=chunk.toUpperCase();
			// Commands is keyed in lower case, so PRINT and print find the same entry; the keyword
			// token is still pushed below.
			result=!Commands.get(chunk.toLowerCase()).NoTokens;
		}
		else
		if(IsLogic(chunk))
		{
			tok.Type=TokenType.ttLOGIC;
			tok.Content=chunk;
		}
		else
		if(IsFloat(chunk))
		{
			// A number right after a unary minus (one that follows no value) replaces that
			// operator, and the minus becomes the sign of the number.
			if((tokens.size()>0)&&(tokens.rPeek().Type==TokenType.ttOPERATOR)&&(tokens.rPeek().Content.equals("-"))&&(!minusFollowsValue(tokens)))
			{
				// Example: with = and - already pushed, the chunk 2.5 rewrites the - token into
				// the number -2.5; tok stays invalid, so nothing new is pushed.
				tokens.rPeek().Content="-"+chunk;
				tokens.rPeek().Type=TokenType.ttNUMBER;
			}
			else
			{	
				tok.Type=TokenType.ttNUMBER;
				tok.Content=chunk;
			}
		}
		else
		if(IsInteger(chunk))
		{
			// The same merge for whole numbers, which yields an integer token such as -7.
			if((tokens.size()>0)&&(tokens.rPeek().Type==TokenType.ttOPERATOR)&&(tokens.rPeek().Content.equals("-"))&&(!minusFollowsValue(tokens)))
			{
				tokens.rPeek().Content="-"+chunk;
				tokens.rPeek().Type=TokenType.ttINTEGER;
			}
			else
			{	
				tok.Type=TokenType.ttINTEGER;
				tok.Content=chunk;
			}
		}
		else
		if(IsSeparator(chunk))
		{
			// HIMEM and LOMEM were stored upper case, so they are compared lowercased. The colon
			// joins them into the keywords HIMEM: and LOMEM: that Init registers, instead of
			// acting as a statement separator.
			if((chunk.equals(":"))&&(tokens.size()>0)&&((tokens.rPeek().Content.toLowerCase().equals("himem"))||(tokens.rPeek().Content.toLowerCase().equals("lomem"))))
			{
				tokens.rPeek().Content+=":";
				tokens.rPeek().Type=TokenType.ttKEYWORD;
			}
			else
			{
				tok.Type=TokenType.ttSEPARATOR;
				tok.Content=chunk;
			}	
		}
		else
		if(IsType(chunk))
		{
			tok.Type=TokenType.ttTYPE;
			tok.Content=chunk;
		}
		else
		if((IsOpenRBracket(chunk))||(IsOpenSBracket(chunk))||(IsOpenCBrace(chunk)))
		{
			tok.Type=TokenType.ttOBRACKET;
			tok.Content=chunk;
		}
		else
		if((IsCloseRBracket(chunk))||(IsCloseSBracket(chunk))||(IsCloseCBrace(chunk)))
		{
			tok.Type=TokenType.ttCBRACKET;
			tok.Content=chunk;
		}
		else
		if(IsOperator(chunk))
		{
			tok.Type=TokenType.ttOPERATOR;
			tok.Content=chunk;	
		}
		else
		if(IsComparator(chunk))
		{
			if((tokens.size()>0))
			{
				Token ptok=tokens.rPeek();
				// An = followed by > or < becomes => or =< and keeps the assignment type; a
				// comparator followed by another becomes a pair such as <> or ><.
				// parseTokensForResult accepts both spellings.
				if((ptok.Type==TokenType.ttASSIGNMENT)&&(ptok.Content.equals("="))&&((chunk.equals(">"))||(chunk.equals("<"))))
					ptok.Content+=chunk;
				else
				if(ptok.Type==TokenType.ttCOMPARITOR)
					ptok.Content+=chunk;
				else
				{
					tok.Type=TokenType.ttCOMPARITOR;
					tok.Content=chunk;
				}
			}
			else
			{
				tok.Type=TokenType.ttCOMPARITOR;
				tok.Content=chunk;
			}
		}
		else
		if(IsAssignment(chunk))
		{
			if((tokens.size()>0))
			{
				Token ptok=tokens.rPeek();
				// A comparator followed by = becomes <= or >=.
				if((ptok.Type==TokenType.ttCOMPARITOR)&&(chunk.equals("=")))
					ptok.Content+="=";
				else
				{
					tok.Type=TokenType.ttASSIGNMENT;
					tok.Content=chunk;	
				}
			}
			else
			{
				tok.Type=TokenType.ttASSIGNMENT;
				tok.Content=chunk;
			}
		}
		else
		if(IsVariableName(chunk))
		{
			tok.Type=TokenType.ttVARIABLE;
			tok.Content=chunk;
		}
		else
		if(IsString(chunk))
		{
			tok.Type=TokenType.ttSTRING;
			// Drops the quote characters around the text, so the quoted chunk "HI" stores HI.
			tok.Content=PasUtil.Copy(chunk,2,chunk.length()-2);	
		}
		// A chunk that matched no test leaves tok invalid and is dropped.
		if(tok.Type!=TokenType.ttINVALID)
		{	
			// A second place where a sign folds into a decimal number: when the last two tokens
			// are an assignment or comparator followed by -, the - token becomes the negative
			// number. Example: IF A < - 2.5 leaves A, < and -2.5.
			if((tok.Type==TokenType.ttNUMBER)&&(tokens.size()>=2))
			{
				if((tokens.rPeek().Type==TokenType.ttOPERATOR)&&(tokens.rPeek().Content.equals("-"))&&
				((tokens.get(tokens.size()-2).Type==TokenType.ttASSIGNMENT)||(tokens.get(tokens.size()-2).Type==TokenType.ttCOMPARITOR)))
				{
					tokens.get(tokens.size()-1).Type=TokenType.ttNUMBER;
					tokens.get(tokens.size()-1).Content="-"+tok.Content;
				}
				else tokens.push(tok);
			}
			else	
			tokens.push(tok);
		}
		return result;
	}
	
	/**
	 * Builds chunks character by character. inq and inqq track single and double quotes; inside
	 * either, spaces are kept in the chunk and breaking characters do not end it. A variable
	 * suffix from VarSuffixes ends a name at once, so A$=1 yields A$ before =. A breaking
	 * character ends the current chunk and, unless it is white space, becomes a one-character
	 * chunk of its own.
	 */
	@Override
	public TokenList Tokenize(String s)
	{	
		String pchunk="";
		TokenList result=new TokenList();
		boolean inq=false;
		boolean inqq=false;
		
		int idx=0;
		String chunk="";
		boolean cont=true;
		while(idx<s.length())
		{
			char ch=s.charAt(idx);
			if((IsWS(ch))&&((inq)||(inqq)))
			{
				chunk+=ch;
			}
			else
			if((IsVarSuffix(ch,VarSuffixes))&&(!inq)&&(!inqq))
			{
				chunk+=ch;
				if(chunk.length()>0)
				{
					cont=Evaluate(chunk,result);
					pchunk=chunk;
					chunk="";
				}
			}
			else
			if((IsBreakingCharacter(ch,VarSuffixes))&&(!inq)&&(!inqq))
			{
				// Keeps a sign after an exponent letter inside a number. In 1.5E-3 the chunk is
				// 1.5E, and its first and next-to-last characters are digits, so - joins the chunk
				// instead of becoming an operator.
				if(((ch=='+')||(ch=='-'))
				&&(chunk.length()>=2)&&((chunk.charAt(chunk.length()-1)=='e')||(chunk.charAt(chunk.length()-1)=='E'))
				&&IsDigit(chunk.charAt(0))&&(IsDigit(chunk.charAt(chunk.length()-2))))
				{
					chunk+=ch;
				}
				else
				{
					if(chunk.length()>0)
					{
						// cc and oc record the token count and the last token's text, so the test
						// below can tell whether Evaluate added or changed anything.
						int cc=result.size();
						String oc="";
						if(result.size()>0) oc=result.rPeek().Content;
						cont=Evaluate(chunk,result);
						// If the chunk produced nothing and the break is white space, the chunk is
						// kept so the letters after the space join it; any other break character
						// still clears it.
						if((result.size()>cc)||(!result.rPeek().Content.equals(oc))||(!IsWS(ch)))
						{
							pchunk=chunk;
							chunk="";
						}
						else
						{
							System.err.println("Line: "+s);
							System.err.println("Keeping chunk for next cycle: "+chunk);	
						}
					}
					// In X+1, for example, the + is evaluated on its own as an operator once X has
					// been flushed.
					if(!IsWS(ch))
					{
						chunk+=ch;
						cont=Evaluate(chunk,result);
						pchunk=chunk;
						chunk="";
					}
				}	
			}	
			else
			if((IsQ(ch))&&(!inqq))
			{
				// A single quote that opens a quoted run first flushes any pending chunk. It then
				// toggles the run, and the quote character stays in the chunk.
				if((chunk.length()>0)&&(!inq))
				{
					Evaluate(chunk,result);
					pchunk=chunk;
					chunk="";	
				}
				inq=!inq;
				chunk+=ch;
			}
			else
			if((IsQQ(ch))&&(!inq))
			{
				// An opening double quote flushes the pending chunk and starts a new one with the
				// quote. A closing quote completes the string and evaluates it, so "A B" becomes
				// one string token that keeps its space.
				if((chunk.length()>0)&&(!inqq))
				{
					Evaluate(chunk,result);
					chunk="\"";	
				}
				else
				if((chunk.length()>0)&&(inqq))
				{
					chunk+="\"";
					Evaluate(chunk,result);
					pchunk=chunk;
					chunk="";	
				}
				else chunk+=ch;
				inqq=!inqq;
			}
			else
			{
				chunk+=ch;
				// A keyword is cut off as soon as the chunk spells it, so PRINTX gives PRINT and
				// X. The listed words can begin a longer word, such as HGR2, ONERR, ATN or CATALOG,
				// or can join across a space, so the chunk keeps growing.
				if((Commands.containsKey(chunk.toLowerCase()))
				&&(!chunk.toLowerCase().equals("go"))
				&&(!chunk.toLowerCase().equals("to"))
				&&(!chunk.toLowerCase().equals("on"))
				&&(!chunk.toLowerCase().equals("hgr"))
				&&(!chunk.toLowerCase().equals("cat"))
				&&(!chunk.toLowerCase().equals("at")))
				{
					cont=Evaluate(chunk,result);
					pchunk=chunk;
					chunk="";
				}
			}
			idx++;
			// After a NoTokens keyword, the rest of the statement becomes one ttUNSTRING token,
			// ending at the next colon outside double quotes. After REM colons do not stop it, so
			// REM A:B keeps the text A:B together with its leading space.
			if(cont==false)
			{
				pchunk=chunk;
				chunk="";
				while((idx<s.length()))
				{
					// The loop stops on the colon without consuming it, so the outer loop then
					// evaluates that colon as a separator.
					if((inqq)||((s.charAt(idx)!=':')||(PasUtil.LowerCase(result.rPeek().Content).equals("rem"))))
					{
						chunk+=s.charAt(idx);
						if(s.charAt(idx)=='"') inqq=!inqq;
					}
					else break;
					idx++;
				}	
				Token tt=new Token(TokenType.ttUNSTRING,chunk);
				pchunk=chunk;
				chunk="";
				result.push(tt);
			}
		}	
		// Flushes the last chunk; an unclosed double-quoted string gets a closing quote so it is
		// still evaluated as a string.
		if(chunk.length()>0)
		{
			if(inqq) chunk+='"';
			Evaluate(chunk,result);
			pchunk=chunk;
			chunk="";
		}
		return result;
	}
	
	/**
	 * Turns an operator's index into the index of its first operand in values, since operator i
	 * normally sits between values i and i+1. If the operands would run past the end, the last
	 * count values are taken instead. With hpop 2, count 2 and three values, 2+1 reaches 3, so
	 * index 1 is returned.
	 */
	private int decideValueIndex(int hpop,int count,TokenList values)
	{
		if(hpop==0) return 0;
		if(hpop+count-1>=values.size()) return values.size()-count;
		return hpop;
	}
	
	/**
	 * Returns the index of the strongest operator, or -1 for an empty list. Scores are NOT 600, ^
	 * 500, * and / 400, + and - 300, comparators and = 200, AND 140, other logic words 130, and
	 * anything else, such as %, 100. Only a strictly higher score replaces the best, so ties go to
	 * the leftmost: 8-2-1 gives (8-2)-1=5, and 2^3^2 gives 64.
	 */
	@Override
	public int HPOpIndex(TokenList tl)
	{
		int result=-1;
		int hs=1;
		for(int i=0; i<=tl.size()-1; i++)
		{
			Token tt=tl.get(i);
			int sc=0;
			if(tt.Content.equals("^")) sc=500;
			else
			if((tt.Content.equals("*"))||(tt.Content.equals("/"))) sc=400;
			else
			if((tt.Content.equals("+"))||(tt.Content.equals("-"))) sc=300;
			else
			if((tt.Type==TokenType.ttCOMPARITOR)||(tt.Type==TokenType.ttASSIGNMENT)) sc=200;
			else
			if(tt.Type==TokenType.ttLOGIC)
			{
				String s=tt.Content.toLowerCase();
				if(s.equals("not"))
					sc=600;
				else
				if(s.equals("and"))
					sc=140;
				else
					sc=130;
			}
			else sc=100;
			if(sc>hs)
			{
				hs=sc;
				result=i;
			}
		}
		return result;
	}
	
	/**
	 * Evaluates a token list to one value token. The first pass fills values and ops, reducing
	 * every function call, FN call, variable and bracketed group to a single value token. The
	 * second pass folds ops by precedence. The result is a ttINVALID token for an empty list, for
	 * leftover values, for an operator that lacks two operands, or for an unknown operator.
	 */
	@Override
	public Token parseTokensForResult(Entity ent,TokenList tokens) throws ESyntaxError,EDimensionsInvalid,EIndexOutOfBounds,ERedeclaredConstant,ENotScalar
	{
		Token result=new Token(TokenType.ttINVALID,"");
		if(tokens.size()==0) return result;
		TokenList values=new TokenList();
		TokenList ops=new TokenList();
		// A leading operator gets a 0 operand, so -X is worked as 0-X.
		if(tokens.get(0).Type==TokenType.ttOPERATOR)
			values.push(new Token(TokenType.ttINTEGER,'0'));
		int tidx=0;
		int rbc=0;
		int cbc=0;
		int sbc=0;
		// lasttok is the previous token handled and lastop tells whether it was an operator;
		// together they decide the implicit + and which unary plus signs are dropped.
		Token lasttok=null;
		boolean lastop=false;
		while(tidx<tokens.size())
		{
			Token tok=tokens.get(tidx);
			if ((tok.Type==TokenType.ttNUMBER)||(tok.Type==TokenType.ttINTEGER)||(tok.Type==TokenType.ttSTRING)||(tok.Type==TokenType.ttBOOLEAN))
			{
				// Two values with no operator between them get an implicit +.
				if((!lastop)&&(lasttok!=null))
					ops.push(new Token(TokenType.ttOPERATOR,'+'));
				values.push(tok);
				lastop=false;
			}
			else if (tok.Type==TokenType.ttASSIGNMENT)
			{
				ops.push(tok);
				lastop=true;
			}
			else if (tok.Type==TokenType.ttCOMPARITOR)
			{
				ops.push(tok);
				lastop=true;
			}
			else if (tok.Type==TokenType.ttLOGIC)
			{
				ops.push(tok);
				lastop=true;
			}
			else if (tok.Type==TokenType.ttOPERATOR)
			{
				if((lasttok!=null)&&((lasttok.Type==TokenType.ttASSIGNMENT)||(lasttok.Type==TokenType.ttCOMPARITOR))&&(tok.Content.equals("-")))
				{
					// A minus right after = or a comparator gets a 0 operand and is then pushed as
					// a normal operator. Since - outranks =, A = -B reduces as A = (0-B).
					values.push(new Token(TokenType.ttNUMBER,'0'));
				}
				else
				if((lastop)&&(lasttok!=null)&&(lasttok.Content.equals("+"))&&(tok.Content.equals("+")))
				{
					// A second + straight after a + adds nothing, so it is skipped.
					tidx++;
					continue;
				}
				else
				if((lastop)&&(lasttok!=null)&&((lasttok.Type==TokenType.ttASSIGNMENT)||(lasttok.Type==TokenType.ttCOMPARITOR))&&(tok.Content.equals("+")))
				{
					// A unary plus after = or a comparator is dropped, so A = +3 is worked as A =
					// 3.
					tidx++;
					continue;
				}
				ops.push(tok);
				lastop=true;
			}	
			else if ((tok.Type==TokenType.ttKEYWORD)&&(PasUtil.LowerCase(tok.Content).equals("fn")))
			{
				// FN is followed by the function name, which is looked up in lower case in the
				// entity's MultiArgFunc table; the implicit + applies here as it does for literal
				// values.
				tidx++;
				tok=tokens.get(tidx);
				String n=PasUtil.LowerCase(tok.Content);
				if((!lastop)&&(lasttok!=null)) ops.push(new Token(TokenType.ttOPERATOR,'+'));
				if(!ent.MultiArgFunc.containsKey(n)) throw new ESyntaxError("unknown function");
				MultiArgumentFunction mafun=ent.MultiArgFunc.get(PasUtil.LowerCase(tok.Content));
				TokenList par;
				// A function with declared arguments needs a bracketed list. sbc counts bracket
				// depth, and the loop stops with tidx on the matching ), which the step at the end
				// of the main loop then skips.
				if(mafun.Arguments.size()>0)
				{
					tidx++;
					if(tidx>=tokens.size()) throw new ESyntaxError(n+" requires params (size)");
					tok=tokens.get(tidx);
					if((tok.Type!=TokenType.ttOBRACKET)||(!tok.Content.equals("(")))
						throw new ESyntaxError(n+" requires params: "+tok.Content);
					sbc=1;	
					tidx++;
					TokenList subexpr=new TokenList();
					while((tidx<tokens.size())&&(sbc>0))
					{
						tok=tokens.get(tidx);
						if((tok.Type==TokenType.ttOBRACKET)&&(tok.Content.equals("("))) sbc++;
						if((tok.Type==TokenType.ttCBRACKET)&&(tok.Content.equals(")"))) sbc--;
						if(sbc>0) subexpr.push(tok);
						if((tidx<tokens.size())&&(sbc>0)) tidx++;
					}
					TokenListArray tla=new TokenListArray();
					TokenList exptok=new TokenList();
					int blev=0;
					for(Token tok1: subexpr)
					{
						// Commas split arguments only at bracket depth 0, so FN F(A,G(B,C)) gets
						// two arguments; empty pieces are dropped.
						if((tok1.Type==TokenType.ttSEPARATOR)&&(tok1.Content.equals(","))&&(blev==0))
						{
							if(exptok.size()>0)
							{
								tla.add(exptok);
								exptok=new TokenList();
							}	
						}
						else
						{
							if((tok1.Type==TokenType.ttOBRACKET)&&(tok1.Content.equals("("))) blev++;
							if((tok1.Type==TokenType.ttCBRACKET)&&(tok1.Content.equals(")"))) blev--;
							exptok.push(tok1);
						}
					}
					if(exptok.size()>0) tla.add(exptok);
					par=new TokenList();
					for(TokenList exptok1: tla)
					{
						// A lone variable is passed as its own token rather than its value, so the
						// function receives the name; every other argument is evaluated first.
						if((exptok1.size()==1)&&(exptok1.rPeek().Type==TokenType.ttVARIABLE))
							tok=exptok1.rPeek();
						else
							tok=parseTokensForResult(ent,exptok1);
						par.push(tok);	
					}
				}
				else
					par=new TokenList();
				values.push(mafun.evaluate(ent,par));
				lastop=false;
			}
			else if (tok.Type==TokenType.ttFUNCTION)
			{
				if((!lastop)&&(lasttok!=null)) ops.push(new Token(TokenType.ttOPERATOR,'+'));
				// Built-in functions come from the Functions table, found by lower-case name; a
				// function declaring no parameters consumes no bracket.
				CoreFunction fun=Functions.get(PasUtil.LowerCase(tok.Content));
				if(fun==null) throw new ESyntaxError("unknown function: "+tok.Content);
				TokenList par;
				if(fun.functionParams().size()>0)
				{
					tidx++;
					if(tidx>=tokens.size()) throw new ESyntaxError(fun.Name+" requires params (size)");
					tok=tokens.get(tidx);
					if((tok.Type!=TokenType.ttOBRACKET)||(!tok.Content.equals("(")))
						throw new ESyntaxError(fun.Name+" requires params: "+tok.Content);
					sbc=1;	
					tidx++;
					TokenList subexpr=new TokenList();
					while((tidx<tokens.size())&&(sbc>0))
					{
						tok=tokens.get(tidx);
						if((tok.Type==TokenType.ttOBRACKET)&&(tok.Content.equals("("))) sbc++;
						if((tok.Type==TokenType.ttCBRACKET)&&(tok.Content.equals(")"))) sbc--;
						if(sbc>0) subexpr.push(tok);
						if((tidx<tokens.size())&&(sbc>0)) tidx++;
					}
					TokenListArray tla=new TokenListArray();
					TokenList exptok=new TokenList();
					int blev=0;
					for(Token tok1: subexpr)
					{
						if((tok1.Type==TokenType.ttSEPARATOR)&&(tok1.Content.equals(","))&&(blev==0))
						{
							if(exptok.size()>0)
							{
								tla.add(exptok);
								exptok=new TokenList();
							}	
						}
						else
						{
							if((tok1.Type==TokenType.ttOBRACKET)&&(tok1.Content.equals("("))) blev++;
							if((tok1.Type==TokenType.ttCBRACKET)&&(tok1.Content.equals(")"))) blev--;
							exptok.push(tok1);
						}
					}
					if(exptok.size()>0) tla.add(exptok);
					par=new TokenList();
					for(TokenList exptok1: tla)
					{
						// A Raw function receives the unevaluated tokens of all its arguments,
						// joined by comma separators; other functions receive one evaluated token
						// per argument.
						if(fun.Raw)
						{
							if(par.size()>0) par.push(new Token(TokenType.ttSEPARATOR,','));
							for(Token tok1: exptok1)
								par.push(tok1);
						}
						else
						{
							tok=parseTokensForResult(ent,exptok1);
							par.push(tok);	
						}
					}
				}
				else
					par=new TokenList();
				// The entity is set on the shared function object before each call, and the result
				// is popped from that object's Stack.
				fun.Entity=ent;	
				fun.functionExecute(par);
				values.push(fun.Stack.pop());
				lastop=false;
			}
			else if (tok.Type==TokenType.ttVARIABLE)
			{
				if((!lastop)&&(lasttok!=null)) ops.push(new Token(TokenType.ttOPERATOR,'+'));
				String n=PasUtil.LowerCase(tok.Content);
				Variable v=null;
				// A name in ent.Local is found before the entity's own variables.
				if(ent.Local.containsKey(n))
					v=ent.Local.get(n);
				else
				if(ent.ExistsVar(n))
					v=ent.GetVar(n);
				// An unknown name reads as empty text if it ends in $ and as 0 otherwise. Any
				// bracketed index after it is skipped unevaluated, so an unset A(3) reads as 0.
				if(v==null)
				{
					VariableType cvt=VariableType.vtSTRING;
					if (n.charAt(n.length()-1)=='$') cvt=VariableType.vtSTRING;
					else
						cvt=VariableType.vtFLOAT;
					if(cvt==VariableType.vtFLOAT)
						values.push(new Token(TokenType.ttNUMBER,"0"));
					else
						values.push(new Token(TokenType.ttSTRING,""));
					// This branch moves past the name and its index itself, because continue skips
					// the step at the end of the loop; lasttok becomes the value just pushed.
					tidx++;
					if((tidx<tokens.size())&&(tokens.get(tidx).Type==TokenType.ttOBRACKET))
					{
						sbc=1;	
						tidx++;
						while((tidx<tokens.size())&&(sbc>0))
						{
							tok=tokens.get(tidx);
							if((tok.Type==TokenType.ttOBRACKET)&&(tok.Content.equals("("))) sbc++;
							if((tok.Type==TokenType.ttCBRACKET)&&(tok.Content.equals(")"))) sbc--;
							if((tidx<tokens.size())&&(sbc>0)) tidx++;
						}
						tidx++;
					}
					lastop=false;
					lasttok=values.rPeek();
					continue;
				}
				else
				{
					// never true: every variable is read through the indexed path below
					if((!v.IsArray())&&(v.IsArray())){
						Token ntok=new Token(TokenType.ttINVALID,v.getContentScalar());
						switch (v.Kind){
							case vtSTRING:  ntok.Type=TokenType.ttSTRING; break;
							case vtFLOAT:   ntok.Type=TokenType.ttNUMBER; break;
							case vtINTEGER: ntok.Type=TokenType.ttINTEGER; break;
							case vtBOOLEAN: ntok.Type=TokenType.ttBOOLEAN; break;
							case vtEXPRESSION:
								TokenList exptok=Tokenize(v.getContentScalar());
								ntok=parseTokensForResult(ent,exptok);
							default:
								break;	
						}
						values.push(ntok);
					}
					else
					{	
						// A known variable reads one element. When a ( follows the name, the
						// bracketed index is evaluated into dl. When none follows,
						// Variable.AssumeLowIndex must be set, and the scalar content is read
						// instead.
						boolean defindex=false;
						tidx++;
						if(tidx>=tokens.size())
						{
							if(!Variable.AssumeLowIndex) throw new ESyntaxError(v.Name+" requires index");
							defindex=true;
						}
						else
							tok=tokens.get(tidx);
						if((tok.Type!=TokenType.ttOBRACKET)||(!tok.Content.equals("(")))
						{	
							if(!Variable.AssumeLowIndex) throw new ESyntaxError(v.Name+" requires index");
							defindex=true;
						}
						// Steps back so the end-of-loop step lands on the token after the name
						// instead of skipping it.
						if(defindex) tidx--;	
						TokenList subexpr=new TokenList();
						if(!defindex)
						{	
							sbc=1;
							tidx++;
							// The brackets are put back around the index tokens because
							// IndicesFromTokens is given ( and ) as its delimiters.
							subexpr.push(new Token(TokenType.ttOBRACKET,'('));	
							while((tidx<tokens.size())&&(sbc>0))
							{
								tok=tokens.get(tidx);
								if((tok.Type==TokenType.ttOBRACKET)&&(tok.Content.equals("("))) sbc++;
								if((tok.Type==TokenType.ttCBRACKET)&&(tok.Content.equals(")"))) sbc--;
								if(sbc>0) subexpr.push(tok);
								if((tidx<tokens.size())&&(sbc>0)) tidx++;
							}
						}
						Token ntok;
						int[] dl=new int[1];
						if(!defindex)
						{
							subexpr.push(new Token(TokenType.ttCBRACKET,')'));
							dl=ent.IndicesFromTokens(subexpr,"(",")");
							// getContentByIndex also receives ArrayDimDefault and ArrayDimMax,
							// which Init sets to 10 and 65535.
							ntok=new Token(TokenType.ttINVALID,v.getContentByIndex(ArrayDimDefault,ArrayDimMax,dl));
						}
						else ntok=new Token(TokenType.ttINVALID,v.getContentScalar());
						switch (v.Kind){
							case vtSTRING:  ntok.Type=TokenType.ttSTRING; break;
							case vtFLOAT:   ntok.Type=TokenType.ttNUMBER; break;
							case vtINTEGER: ntok.Type=TokenType.ttINTEGER; break;
							case vtBOOLEAN: ntok.Type=TokenType.ttBOOLEAN; break;
							// An expression-kind variable holds text that is tokenized and
							// evaluated each time it is read.
							case vtEXPRESSION:
								TokenList exptok=Tokenize(v.getContentByIndex(ArrayDimDefault,ArrayDimMax,dl));
								ntok=parseTokensForResult(ent,exptok);
							default:
								break;	
						}
						values.push(ntok);
					}
				}
				lastop=false;
			}
			else if ((tok.Type==TokenType.ttOBRACKET)&&(tok.Content.equals("(")))
			{
				// A bracketed group is collected up to its matching ) and evaluated recursively;
				// if the tokens run out first, rbc stays above 0 and the error is raised.
				rbc=1;
				tidx++;
				TokenList subexpr=new TokenList();
				while((tidx<tokens.size())&&(rbc>0))
				{
					tok=tokens.get(tidx);
					if((tok.Type==TokenType.ttOBRACKET)&&(tok.Content.equals("("))) rbc++;
					if((tok.Type==TokenType.ttCBRACKET)&&(tok.Content.equals(")"))) rbc--;
					if(rbc>0) subexpr.push(tok);
					if((tidx<tokens.size())&&(rbc>0)) tidx++;
				}
				if(rbc>0) throw new ESyntaxError("SYNTAX ERROR");
				Token ntok=parseTokensForResult(ent,subexpr);
				values.push(ntok);	
				lastop=false;
			}
			lasttok=tok;
			tidx++;
		}
		// Each round removes the strongest operator and puts the result at its operands' index, so
		// values and ops shrink together. Example: 2+3*4 has values 2,3,4 and ops +,*. The * at
		// index 1 leaves 2,12, then the + at index 0 leaves 14.
		boolean err=false;
		while((ops.size()>0)&&(!err))
		{
			int hpop=HPOpIndex(ops);
			Token op=ops.remove(hpop);
			if(op.Type==TokenType.ttLOGIC)
			{	
				if(PasUtil.LowerCase(op.Content).equals("not"))
				{
					// NOT takes one operand: a nonzero integer value gives 0 and zero gives 1.
					hpop=decideValueIndex(hpop,1,values);
					Token a=values.remove(hpop);
					Token ntok;
					if (a.asInteger()!=0)
						ntok=new Token(TokenType.ttNUMBER,'0');
					else
						ntok=new Token(TokenType.ttNUMBER,'1');
					values.insert(hpop,ntok);
				}
				else
				if(PasUtil.LowerCase(op.Content).equals("and"))
				{
					hpop=decideValueIndex(hpop,2,values);
					Token a=values.remove(hpop);
					Token b=values.remove(hpop);
					// AND gives 1 only when both integer values are nonzero; OR gives 0 only when
					// both are zero.
					int vv=((a.asInteger()!=0)&&(b.asInteger()!=0))?1:0;
					Token ntok=new Token(TokenType.ttNUMBER,PasUtil.IntToStr(vv));
					values.insert(hpop,ntok);
				}
				else
				if(PasUtil.LowerCase(op.Content).equals("or"))
				{
					hpop=decideValueIndex(hpop,2,values);
					Token a=values.remove(hpop);
					Token b=values.remove(hpop);
					int vv=((a.asInteger()==0)&&(b.asInteger()==0))?0:1;
					Token ntok=new Token(TokenType.ttNUMBER,PasUtil.IntToStr(vv));
					values.insert(hpop,ntok);
				}
				else
				if(PasUtil.LowerCase(op.Content).equals("xor"))
				{
					hpop=decideValueIndex(hpop,2,values);
					Token a=values.remove(hpop);
					Token b=values.remove(hpop);
					// XOR works bit by bit on the integer values, so 6 XOR 3 is 5.
					Token ntok=new Token(TokenType.ttNUMBER,PasUtil.IntToStr(a.asInteger()^b.asInteger()));
					values.insert(hpop,ntok);
				}
			}
			else
			if((op.Type==TokenType.ttCOMPARITOR)||(op.Type==TokenType.ttASSIGNMENT))
			{
				// Comparisons and = both produce 1 or 0; with fewer than two values the invalid
				// token is returned at once.
				if(values.size()<2) return result;
				hpop=decideValueIndex(hpop,2,values);
				Token a=values.remove(hpop);
				Token b=values.remove(hpop);
				if((a.IsNumeric())&&(b.IsNumeric()))
				{
					// When both sides are numeric they are compared as doubles; the =>, =< and ><
					// spellings match >=, <= and <>.
					double aa=a.asNumeric();
					double bb=b.asNumeric();
					boolean rrb=false;
					if (op.Content.equals(">")) rrb=(aa>bb);
					else
					if (op.Content.equals("<")) rrb=(aa<bb);
					else
					if ((op.Content.equals(">="))||(op.Content.equals("=>"))) rrb=(aa>=bb);
					else
					if ((op.Content.equals("<="))||(op.Content.equals("=<"))) rrb=(aa<=bb);
					else
					if ((op.Content.equals("<>"))||(op.Content.equals("><"))) rrb=(aa!=bb);
					else
					if (op.Content.equals("=")) rrb=(aa==bb);
					else
					{
						err=true;
						break;
					}
					String n="0";
					if(rrb) n="1";
					Token ntok=new Token(TokenType.ttNUMBER,n);
					values.insert(hpop,ntok);
				}
				else
				{
					// at least one side is a string: compare the texts
					boolean rrb=false;
					// Otherwise the texts are compared with String.compareTo, which is
					// case-sensitive and orders by character code, so "ABC" < "ABD" gives 1.
					if (op.Content.equals(">")) rrb=(a.Content.compareTo(b.Content)>0);
					else
					if (op.Content.equals("<")) rrb=(a.Content.compareTo(b.Content)<0);
					else
					if ((op.Content.equals("<>"))||(op.Content.equals("><"))) rrb=!(a.Content.equals(b.Content));
					else
					if ((op.Content.equals(">="))||(op.Content.equals("=>"))) rrb=(a.Content.compareTo(b.Content)>0)||(a.Content.equals(b.Content));
					else
					if ((op.Content.equals("<="))||(op.Content.equals("=<"))) rrb=(a.Content.compareTo(b.Content)<0)||(a.Content.equals(b.Content));
					else
					if (op.Content.equals("=")) rrb=(a.Content.equals(b.Content));
					else
					{
						err=true;
						break;
					}
					String n="0";
					if(rrb) n="1";
					Token ntok=new Token(TokenType.ttNUMBER,n);
					values.insert(hpop,ntok);
				}
			}	
			else if(op.Type==TokenType.ttOPERATOR)
			{
				if(values.size()<2) return result;
				hpop=decideValueIndex(hpop,2,values);
				Token a=values.remove(hpop);
				Token b=values.remove(hpop);
				if((a.IsNumeric())&&(b.IsNumeric()))
				{
					double aa=a.asNumeric();
					double bb=b.asNumeric();
					// Numeric arithmetic is done in doubles, and PasUtil.FormatFloat turns the
					// result back into text. % truncates both sides to int first, so 7.9 % 2.5 is
					// 7 % 2, which is 1.
					double rr=0;
					if (op.Content.equals("+")) rr=aa+bb;
					else
					if (op.Content.equals("-")) rr=aa-bb;
					else
					if (op.Content.equals("*")) rr=aa*bb;
					else
					if (op.Content.equals("/"))
					{
						if(bb==0) throw new ESyntaxError("DIVIDE BY ZERO ERROR");
						rr=aa/bb;
					}
					else
					if (op.Content.equals("^")) rr=Math.pow(aa, bb);
					else
					if (op.Content.equals("%")) rr=((int)aa)%((int)bb);
					else
					{
						err=true;
						break;
					}
					String n=PasUtil.FormatFloat("",rr);
					Token ntok=new Token(TokenType.ttNUMBER,n);
					values.insert(hpop,ntok);
				}
				else if((a.IsNumeric())&&(!b.IsNumeric()))
				{
					//number combined with a string
					TokenType tt=TokenType.ttSTRING;
					String rs;
					// For a number followed by a string, + joins the texts in order, - deletes
					// every occurrence of the string from the number's text, and * repeats the
					// string, so 3*"AB" gives ABABAB. / gives the integer 0.
					if (op.Content.equals("+")) rs=a.Content+b.Content;
					else
					if (op.Content.equals("-")) rs=a.Content.replace(b.Content,"");
					else
					if (op.Content.equals("*"))
					{
						int repeats=(int)a.asNumeric();
						rs="";
						for(int i=1; i<=repeats; i++)
							rs+=b.Content;
					}
					else
					if (op.Content.equals("/"))
					{
						tt=TokenType.ttINTEGER;	
						rs=PasUtil.IntToStr(0);
					}
					else 
					{
						err=true;
						break;
					}
					Token ntok=new Token(tt,rs);
					values.insert(hpop,ntok);
				}
				else if((b.IsNumeric())&&(!a.IsNumeric()))
				{
					//string combined with a number
					TokenType tt=TokenType.ttSTRING;
					String rs;
					// For a string followed by a number, * repeats the string that many times, and
					// - deletes the number's text from the string, so "A1B1"-1 gives AB.
					if (op.Content.equals("+")) rs=a.Content+b.Content;
					else
					if (op.Content.equals("-")) rs=a.Content.replace(b.Content,"");
					else
					if (op.Content.equals("*"))
					{
						int repeats=(int)b.asNumeric();
						rs="";
						for(int i=1; i<=repeats; i++)
							rs+=a.Content;
					}
					else
					if (op.Content.equals("/"))
					{
						tt=TokenType.ttINTEGER;	
						rs=PasUtil.IntToStr(0);
					}
					else 
					{
						err=true;
						break;
					}
					Token ntok=new Token(tt,rs);
					values.insert(hpop,ntok);
				}
				else if((!a.IsNumeric())&&(!b.IsNumeric()))
				{
					TokenType tt=TokenType.ttSTRING;
					String rs;
					// Two strings: + joins them, - removes every occurrence of the second from the
					// first, so "HELLO"-"L" is HEO, / gives the integer 0, and * ends evaluation
					// with the invalid token.
					if (op.Content.equals("+")) rs=a.Content+b.Content;
					else
					if (op.Content.equals("-")) rs=a.Content.replace(b.Content,"");
					else
					if (op.Content.equals("/"))
					{
						tt=TokenType.ttINTEGER;	
						rs=PasUtil.IntToStr(0);
					}
					else 
					{
						err=true;
						break;
					}
					Token ntok=new Token(tt,rs);
					values.insert(hpop,ntok);
				}
			}
		}
		if((!err)&&(values.size()<=1))
		{	
			// The final token is copied so that reformatting never alters a token from the
			// caller's list, since literal tokens are pushed into values unchanged.
			result=values.pop();
			result=new Token(result.Type,""+result.Content);
			// Numbers are shown with at most eight decimals, no trailing zeros and a dot taken
			// from Locale.ROOT, so 1/3 gives 0.33333333 and 2.50 gives 2.5.
			if(result.Type==TokenType.ttNUMBER)
			result.Content=new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(result.asExtended());
			return result;
		}
		else
		{	
			return result;
		}
	}
	
	/**
	 * Reports an error on the entity's screen, starting a fresh line if the cursor is not at
	 * column 0. The low byte of the error record's code goes into Memory[222]. Only while the
	 * entity is running, direct-running or stopped is ent.HandleError asked to deal with it. When
	 * it returns false, the message is printed upper case after ?, with AT LINE n while a numbered
	 * program line runs, and the entity is halted. A CRLF always ends the output.
	 */
	@Override
	public void handleException(Entity ent, Exception e) throws ESyntaxError
	{		
		ent.VDU.flush();
		if(ent.VDU.CursorX!=0)
			ent.VDU.putStr("\r\n");	
		String msg=e.getMessage();
		CoreException.ErrorRecord ed=ex.stringToErrorDetail(msg);
		e.printStackTrace();
		ent.Memory[222]=(ed.Code & 0xFF);
		if( ((ent.State==EntityState.esRUNNING)||(ent.State==EntityState.esDIRECTRUNNING)||(ent.State==EntityState.esSTOPPED))
		&&(!ent.HandleError()))
		{	
			ent.VDU.putStr('?'+PasUtil.UpperCase(msg));
			if((ent.State==EntityState.esRUNNING)&&(ent.PC.Line!=0))
				ent.VDU.putStr(" AT LINE "+PasUtil.IntToStr(ent.PC.Line));	
			try
			{
				// Any failure while halting is ignored, so the closing line break is still
				// written.
				ent.Halt();
			}
			catch(Exception ee) {}
		}
		ent.VDU.putStr("\r\n");
	}
	
	/**
	 * Prepares the screen for this dialect: a ] prompt, a cleared screen, the cursor at the
	 * window's top-left corner, a banner line and a TabWidth of 16.
	 */
	@Override
	public void initVDU(VDU v)
	{
		v.Prompt="]";
		v.clrHome();
		v.CursorX=v.Window.Left;	
		v.CursorY=v.Window.Top;
		v.putStr("\r\n");
		v.putStr("Floating Point BASIC\r\n");
		v.TabWidth=16;
	}
	
	/**
	 * Fills the dialect tables. Loading dialect/applesoft.ini through a DiaBCODE instance comes
	 * first; if it fails, the stack trace is printed and the process exits with status 1.
	 */
	@Override
	public void Init()
	{
		MaxVariableLength=2;
		DiaBCODE diabc=new DiaBCODE();
		
		try{
			LoadFromFile("dialect/applesoft.ini",diabc);
		}
		catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
		
		// Each command name maps to a handler object, and several names share one handler class,
		// such as catalog and cat, print and ?, or then, to and step.
		AddCommand("flush",new StandardCommandFLUSH());
		AddCommand("input",new StandardCommandINPUT());
		AddCommand("catalog",new StandardCommandCAT());
		AddCommand("cat",new StandardCommandCAT());
		AddCommand("xlist",new StandardCommandXLIST());
		AddCommand("edit",new StandardCommandEDIT());
		AddCommand("print",new StandardCommandPRINT());
		AddCommand("?",new StandardCommandPRINT());
		AddCommand("declare",new StandardCommandDECLARE());
		AddCommand("home",new StandardCommandCLS());
		AddCommand("list",new StandardCommandLIST());
		AddCommand("run",new StandardCommandRUN());
		AddCommand("new",new StandardCommandNEW());
		AddCommand("goto",new StandardCommandGOTO());
		AddCommand("gosub",new StandardCommandGOSUB());
		AddCommand("return",new StandardCommandRETURN());
		AddCommand("rem",new StandardCommandREM());
		AddCommand("end",new StandardCommandEND());
		AddCommand("stop",new StandardCommandSTOP());
		AddCommand("cont",new StandardCommandCONT());
		AddCommand("else",new StandardCommandNOP());
		AddCommand("then",new StandardCommandNOP());
		AddCommand("trace",new StandardCommandNOP());
		AddCommand("notrace",new StandardCommandNOP());
		AddCommand("store",new StandardCommandNOP());
		AddCommand("recall",new StandardCommandNOP());
		AddCommand("pr#",new StandardCommandPR());
		AddCommand("in#",new StandardCommandNOP());
		AddCommand("usr",new StandardCommandNOP());
		AddCommand("call",new StandardCommandCALL());
		AddCommand("at",new StandardCommandNOP());
		AddCommand("to",new StandardCommandNOP());
		AddCommand("fn",new StandardCommandNOP());
		AddCommand("step",new StandardCommandNOP());
		AddCommand("wait",new StandardCommandWAIT());
		AddCommand("if",new StandardCommandIF());
		AddCommand("save",new StandardCommandSAVE());
		AddCommand("load",new StandardCommandLOAD());
		AddCommand("for",new StandardCommandASFOR());
		AddCommand("next",new StandardCommandASNEXT());
		AddCommand("data",new StandardCommandDATA());
		AddCommand("read",new StandardCommandREAD());
		AddCommand("restore",new StandardCommandRESTORE());
		AddCommand("dim",new StandardCommandDIM());
		AddCommand("pop",new StandardCommandPOP());
		AddCommand("text",new StandardCommandTEXT());
		AddCommand("gr",new StandardCommandGR());
		AddCommand("hgr",new StandardCommandHGR());
		AddCommand("hgr2",new StandardCommandHGR2());
		AddCommand("plot",new StandardCommandPLOT());
		AddCommand("hplot",new StandardCommandHPLOT());
		AddCommand("hlin",new StandardCommandHLIN());
		AddCommand("vlin",new StandardCommandVLIN());
		AddCommand("poke",new StandardCommandPOKE());
		AddCommand("htab",new StandardCommandHTAB());
		AddCommand("vtab",new StandardCommandVTAB());
		AddCommand("clear",new StandardCommandCLEAR());
		AddCommand("del",new StandardCommandDEL());
		AddCommand("onerr",new StandardCommandONERR());
		AddCommand("resume",new StandardCommandRESUME());
		AddCommand("on",new StandardCommandON());		
		AddCommand("xdraw",new StandardCommandXDRAW());
		AddCommand("draw",new StandardCommandDRAW());
		// himem: and lomem: carry the colon because Evaluate merges the colon into those words.
		AddCommand("himem:",new StandardCommandNOP());
		AddCommand("lomem:",new StandardCommandNOP());
		AddCommand("&",new StandardCommandAMPCALL());
		AddCommand("lang",new StandardCommandDIALECT());
		AddCommand("let",new StandardCommandIMPLIEDASSIGN());
		AddCommand("trace",new StandardCommandTRACE());
		AddCommand("notrace",new StandardCommandNOTRACE());
		AddCommand("dsp",new StandardCommandDSP());
		AddCommand("nodsp",new StandardCommandNODSP());
		AddCommand("get",new StandardCommandGET());
		AddCommand("inverse",new StandardCommandVIDEOINVERSE());
		AddCommand("normal",new StandardCommandVIDEONORMAL());
		AddCommand("flash",new StandardCommandVIDEOFLASH());
		ImpliedAssign=new StandardCommandIMPLIEDASSIGN();
	
		// Functions are registered by lower-case name, matching the lookup in
		// parseTokensForResult; fix and int use the same class.
		AddFunction("abs",new StandardFunctionABS(0,0,null));
		AddFunction("fix",new StandardFunctionINT(0,0,null));
		AddFunction("rnd",new StandardFunctionASRND(0,0,null));
		AddFunction("sqr",new StandardFunctionSQR(0,0,null));
		AddFunction("log",new StandardFunctionLOG(0,0,null));
		AddFunction("exp",new StandardFunctionEXP(0,0,null));
		AddFunction("int",new StandardFunctionINT(0,0,null));
		AddFunction("sin",new StandardFunctionSIN(0,0,null));
		AddFunction("cos",new StandardFunctionCOS(0,0,null));
		AddFunction("tan",new StandardFunctionTAN(0,0,null));
		AddFunction("atn",new StandardFunctionATAN(0,0,null));
		AddFunction("sgn",new StandardFunctionSGN(0,0,null));
		AddFunction("asc",new StandardFunctionASC(0,0,null));
		AddFunction("chr$",new StandardFunctionCHRDollar(0,0,null));
		AddFunction("left$",new StandardFunctionLEFTDollar(0,0,null));
		AddFunction("right$",new StandardFunctionRIGHTDollar(0,0,null));
		AddFunction("mid$",new StandardFunctionMIDDollar(0,0,null));
		AddFunction("len",new StandardFunctionLEN(0,0,null));
		AddFunction("str$",new StandardFunctionSTRDollar(0,0,null));
		AddFunction("val",new StandardFunctionVAL(0,0,null));
		AddFunction("tab",new StandardFunctionTAB(0,0,null));
		AddFunction("spc",new StandardFunctionSPC(0,0,null));
		AddFunction("pos",new StandardFunctionPOS(0,0,null));
		AddFunction("peek",new StandardFunctionPEEK(0,0,null));
		AddFunction("scrn",new StandardFunctionSCRN(0,0,null));
		AddFunction("hscrn",new StandardFunctionHSCRN(0,0,null));
		AddFunction("pdl",new StandardFunctionPDL(0,0,null));
		AddFunction("fre",new StandardFunctionABS(0,0,null));
		
		// VarSuffixes lists the characters that end a variable name in Tokenize; ArrayDimDefault
		// and ArrayDimMax are passed on by parseTokensForResult when it reads array elements.
		VarSuffixes="%$!&#";
		ReverseCase=true;
		ArrayDimDefault=10;
		ArrayDimMax=65535;
		Title="Applesoft";
		IPS=-1;
	}
	
	/**
	 * Rejects a path whose .. segments climb above its starting point. Segments are split at / or
	 * \; a named segment raises a depth count, .. lowers it, and empty and . segments are ignored.
	 * Example: a/../../b goes 1, 0, -1 and raises FILE NOT FOUND.
	 */
	private void checkDiskPath(String path) throws ESyntaxError
	{
		int depth=0;
		for(String seg: path.split("[/\\\\]"))
		{
			if(seg.equals("..")) depth--;
			else if((seg.length()>0)&&(!seg.equals("."))) depth++;
			if(depth<0) throw new ESyntaxError("FILE NOT FOUND");
		}
	}
	
	/**
	 * Runs a disk-style command chosen by its upper-case leading word. BLOAD copies file bytes
	 * into entity memory. WRITE and APPEND set VDU.OutChannel to a data file's path, and READ
	 * loads a data file's lines into VDU.FeedBuffer. CLOSE and OPEN clear both, and PR# switches
	 * the video mode.
	 */
	@Override
	public void processDynamicCommand(Entity ent,String cmd) throws ESyntaxError
	{
		if(PasUtil.Copy(cmd,1,5).equals("BLOAD"))
		{
			// The words after BLOAD are split at commas, ignoring spaces around them, so NAME,
			// A$2000 gives the name and one option.
			String parts[]=PasUtil.Delete(cmd,1,5).trim().split("\\s*,\\s*");
			// By default the file loads at 16384 and all of it is taken. An option Annn sets the
			// address and Lnnn the length, in decimal or in hexadecimal after $; the option letters
			// must be upper case.
			int addr = 16384;
			int len = -1;
			// The file name is taken relative to ent.WorkDir and lower-cased before the path
			// check.
			String filename = ent.WorkDir + parts[0];
			filename = filename.toLowerCase();
			checkDiskPath(filename);
			
			for(int i=1; i<parts.length; i++)
			{
				String option = parts[i];
				if(option.charAt(0)=='A')
				{
					option=PasUtil.Delete(option,1,1);
					addr=dosNumber(option);
				}
				else if(option.charAt(0)=='L')
				{
					option=PasUtil.Delete(option,1,1);
					len=dosNumber(option);
				}
			}
			
			filename = filename.toLowerCase();
			FileHandle file = null;
			// A .s file in external storage is preferred over one bundled under listings/.
			if(Gdx.files.external(FileUtil.STORAGE + filename + ".s").exists())
			{
				filename = FileUtil.STORAGE + filename + ".s";
				file = Gdx.files.external(filename); 
			}
			else if(Gdx.files.internal("listings/" + filename + ".s").exists())
			{
				filename = "listings/" + filename + ".s";
				file = Gdx.files.internal(filename);
			}
			else
			{
				throw new ESyntaxError("FILE NOT FOUND");
			}
			
			byte[] data = file.readBytes();
			int rl=data.length;
			
			// An L option longer than the file is ignored, so all of the file's bytes load.
			if(len!=-1 && len<=rl)
			{
				rl=len;
			}
			
			// Bytes are stored unsigned, from 0 to 255, and the address wraps at 65536, so two
			// bytes loaded at 65535 land in 65535 and 0.
			for(int i=0; i<rl; i++)
			{
				ent.Memory[(addr+i)%65536]=data[i] & 0xFF; 
			}
			
		}
		else if(PasUtil.Copy(cmd,1,3).equals("RUN"))
		{
			
		}
		else if(PasUtil.Copy(cmd,1,5).equals("WRITE"))
		{
			// WRITE creates or empties the .d file under the storage folder and makes it the
			// screen's OutChannel.
			String parts[]=PasUtil.Delete(cmd,1,5).trim().split(",");
			checkDiskPath(ent.WorkDir+parts[0].toLowerCase());
			String fn=FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d";
			FileHandle fh=Gdx.files.external(fn);
			fh.writeString("",false);
			ent.VDU.OutChannel=fn;	
		}
		else if(PasUtil.Copy(cmd,1,4).equals("READ"))
		{
			String parts[]=PasUtil.Delete(cmd,1,4).trim().split("\\s*,\\s*");
			checkDiskPath(ent.WorkDir+parts[0].toLowerCase());
			String fn=FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d";
			// Rnnn gives the 1-based line to start from. The kept lines, each ending with CRLF, are
			// fed to input with letter case swapped, as the keyboard path swaps it back.
			int readFrom=1;
			for(int i=1; i<parts.length; i++)
			{
				String option = parts[i];
				if(option.charAt(0)=='R')
				{
					option=PasUtil.Delete(option,1,1);
					readFrom=dosNumber(option);
				}
			}
			if(Gdx.files.external(FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d").exists())
				fn=FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d";
			else if(Gdx.files.internal("listings/"+ent.WorkDir+parts[0].toLowerCase()+".d").exists())
				fn="listings/"+ent.WorkDir+parts[0].toLowerCase()+".d";
			else throw new ESyntaxError("FILE NOT FOUND");
			// Any failure while reading the file is reported as I/O ERROR.
			try{
				ArrayList<String> text=FileUtil.readTextFile(fn);
				String t="";
				int lineNo=1;
				for(String l: text)
				{
					if(lineNo>=readFrom)
					{
						t+=l+"\r\n";
					}
					lineNo++;
				}
				ent.VDU.FeedBuffer=PasUtil.SwapCase(t);
			}
			catch(Exception e){
				throw new ESyntaxError("I/O ERROR");
			}
		}
		else if(PasUtil.Copy(cmd,1,6).equals("APPEND"))
		{
			String parts[]=PasUtil.Delete(cmd,1,6).trim().split(",");
			checkDiskPath(ent.WorkDir+parts[0].toLowerCase());
			String fn=FileUtil.STORAGE+ent.WorkDir+parts[0].toLowerCase()+".d";
			FileHandle fh=Gdx.files.external(fn);
			// APPEND writes nothing in append mode, so the file exists and keeps its content
			// before it becomes the OutChannel.
			fh.writeString("",true);
			ent.VDU.OutChannel=fn;	
		}
		else if(PasUtil.Copy(cmd,1,5).equals("CLOSE"))
		{
			// CLOSE and OPEN both end any redirection by clearing OutChannel and FeedBuffer.
			ent.VDU.OutChannel="";
			ent.VDU.FeedBuffer="";
		}
		else if(PasUtil.Copy(cmd,1,4).equals("OPEN"))
		{
			ent.VDU.OutChannel="";
			ent.VDU.FeedBuffer="";
		}
		else if(PasUtil.Copy(cmd,1,3).equals("PR#"))
		{
			// A number that fails to parse leaves mode at -1, which changes nothing, as does any
			// mode other than 0 and 3.
			cmd=PasUtil.Delete(cmd,1,3).trim();
			int mode=-1;
			try{
				mode=Integer.parseInt(cmd);
			}
			catch(NumberFormatException fe){}
			// Modes 0 and 3 select entries 5 and 0 of VideoModes, clear the screen and rebuild the
			// window from entity memory; the cast needs the VDU to be an AppleVDU.
			switch(mode){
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
			default:
				break;
			}
		}
	}

}
