/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of objects delivered as one, such as the results of a loop.
 */
public class IOObjectCollection implements IOObject {

	private final List<IOObject> objects = new ArrayList<>();

	public void add(IOObject object) {
		objects.add(object);
	}

	public List<IOObject> getObjects() {
		return objects;
	}
}
