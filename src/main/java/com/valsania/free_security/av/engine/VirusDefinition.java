/*
 * Pairs a file's CRC-64, computed when the definition is constructed, with a name that stays null
 * until SQLiteContainer.find sets it on a match.
 */
package com.valsania.free_security.av.engine;

import java.io.File;
import java.util.Locale;

final class VirusDefinition {

	// Members
	public String name;
	public long crc64;

	// Constructor
	public VirusDefinition(File fileToScan) {
		crc64 = CRC64.getCrc64fromFile(fileToScan);
	}

	// Methods
	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "%s %s", name, Long.toHexString(crc64));
	}
}
