/*
 * Store of virus definitions, queried by definition, with count and version.
 */
package com.valsania.free_security.av.engine;

public interface IDatabaseContainer {
	void add(VirusDefinition def);

	boolean find(VirusDefinition def);

	int getCount();

	int getVersion();
}
