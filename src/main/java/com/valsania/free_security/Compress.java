/*
 * Packs a list of file paths into one zip archive, streaming each file through a shared 2048-byte
 * buffer into its own entry. The constructor only stores the list and target path, and zip() does
 * all the work. Any failure is reported by printing the stack trace, not by throwing.
 */
package com.valsania.free_security;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	private static final int BUFFER = 2048;
	private List<String> _files;
	private String _zipFile;

	public Compress(List<String> files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
	}

	public void zip() {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(_zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			// Entries are written in list order. Two paths with the same base name give duplicate
			// entry names, which ZipOutputStream rejects by throwing, and the catch below handles
			// it.
			for (int i = 0; i < _files.size(); i++) {
				Log.v("Compress", "Adding: " + _files.get(i));
				FileInputStream fi = new FileInputStream(_files.get(i));
				origin = new BufferedInputStream(fi, BUFFER);

				// entries are stored under the file's base name only
				ZipEntry entry = new ZipEntry(_files.get(i).substring(
						_files.get(i).lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				// read returns -1 at end of file, and each chunk of up to 2048 bytes is copied as
				// read.
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
  }
