/*
 * The kinds of value a Variable holds; vtINTEGER makes Variable truncate values to whole numbers.
 */
package co.ellazo.babblecore;

public enum VariableType {
	vtSTRING, vtFLOAT, vtINTEGER, vtBOOLEAN, vtEXPRESSION
}
