package co.ellazo.babblecore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the entities and steps each of them once per call. */
public class Interpreter {
	/**
	 * Copy-on-write, so another thread can add an entity while a step is iterating.
	 */
	public final List<Entity> Entities = new CopyOnWriteArrayList<Entity>();
	/** Index of the entity being stepped. */
	public int Context = 0;

	/** Steps every entity once; true when any of them had work. */
	public boolean step() {
		boolean worked = false;
		for (int i = 0; i < Entities.size(); i++) {
			Context = i;
			worked |= Entities.get(i).step();
		}
		// Context is reset to 0 once the pass is over.
		Context = 0;
		return worked;
	}
}
