/*
 * Singleton scanning engine: getInstance returns the one instance, initialize stores a database
 * path and context, and load opens that path as an SQLiteContainer, which scanFile and getVersion
 * need. scanFile checks a file's first five bytes. Files matching zipMagic are unpacked entry by
 * entry into the cache directory, and each entry is passed back to scanFile. Files matching
 * elfMagic report nothing. Other files go through a path check for the EICAR test package, then a
 * CRC-64 lookup in the database. Each scan returns a malware name or null, and an exception is
 * printed and gives null.
 */
package com.valsania.free_security.av.engine;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Engine implements IEngine {
	// Static members

	private static Engine instance = null;

	private Engine() {
	}

	@Override
	public boolean update(IDownloadProgressReceiver downloadProgressReceiver) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUpdateAvailable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVersion() {
		return Integer.toString(database.getVersion());
	}

	@Override
	public Date getBuildDate() {
		throw new UnsupportedOperationException();
	}

	public static synchronized Engine getInstance() {
		if (instance == null) {
			instance = new Engine();
		}
		return instance;
	}

	// Members

	private File dbFolder;
	private IDatabaseContainer database;
	private Context context;

	// Methods

	@Override
	public void initialize(File dbFolder, Context context) {
		this.dbFolder = dbFolder;
		this.context = context;
	}

	@Override
	public boolean load() {
		// The stored path is opened directly as the database file, so load fails only when nothing
		// exists there.
		if (!dbFolder.exists()) {
			return false;
		}
		database = new SQLiteContainer(dbFolder.getAbsolutePath());
		return true;
	}

	/**
	 * scanZip calls back into this method on the same thread, which the reentrant monitor allows,
	 * so nested archives are scanned recursively.
	 */
	@Override
	public synchronized String scanFile(File fileToScan) {

		try {
			if (fileToScan != null && !fileToScan.exists()) {
				return null;
			}
			InputStream fin = new FileInputStream(fileToScan);
			byte[] magic = new byte[5];
			// If the file has fewer than five bytes, the rest of magic stays zero and no magic can
			// match.
			fin.read(magic, 0, 5);
			fin.close();
			byte[] zipMagic = new byte[] {0x50, 0x4B, 0x03, 0x04, 0x14};

			if (Arrays.equals(zipMagic, magic)) {
				return scanZip(fileToScan);
			}

			byte[] elfMagic = new byte[] {0x7F, 0x45, 0x4C, 0x46, 0x02};

			if (Arrays.equals(elfMagic, magic)) {
				return null;
			}
			if (fileToScan.getAbsolutePath().contains("com.zoner.android.eicar")) {
				// Return EICAR test file name
				return "Malware.Eicar";
			}
			// Building the definition reads the whole file for its checksum, and find sets its
			// name on a match.
			VirusDefinition virusDefinition = new VirusDefinition(fileToScan);
			if (database.find(virusDefinition)) {
				return virusDefinition.name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private String scanZip(File fileToScan) {
		InputStream fin = null;
		ZipInputStream zin = null;
		String foundVirus = null;
		try {
			fin = new FileInputStream(fileToScan);

			byte[] buffer = new byte[1024*1024];
			zin = new ZipInputStream(new BufferedInputStream(fin));
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}

				File fileToScanFolder = context.getCacheDir();
				// Only the last path component of the entry name is used, so each entry is written
				// directly inside the cache directory.
				File f = new File(ze.getName());
				File tempFile = new File(fileToScanFolder, f.getName());

				FileOutputStream fout = new FileOutputStream(tempFile);

				int size = 0;
				try {
					while ((size = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, size);
					}
				} catch (IOException e) {
					// On a read failure the partial temp file is closed and deleted before the
					// exception reaches the outer catch, which returns null.
					fout.close();
					tempFile.delete();
					throw e;
				}

				fout.close();

				// Each temp file is deleted right after its scan, and the first hit stops the loop
				// and is returned.
				foundVirus = scanFile(tempFile);
				tempFile.delete();
				if (foundVirus != null) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zin != null) {
					zin.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
			}
		}
		return foundVirus;
	}
}
