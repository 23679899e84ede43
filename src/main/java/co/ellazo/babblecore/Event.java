/*
 * Plain holder of a name, a target string and one integer parameter.
 */
package co.ellazo.babblecore;

public class Event {
	public String Name;
	public String Target;
	public int IntParam;

	public Event(String name, String target, int intParam) {
		Name = name;
		Target = target;
		IntParam = intParam;
	}
}
