/*
 * One FOR loop's record on Entity.LoopStack, found by VarName in indexOfLoop.
 */
package co.ellazo.babblecore;

public class LoopState {
	public String VarName;
	public double Start;
	public double Finish;
	public double Step;
	public Algorithm Code;
	public CodeRef Entry;
}
