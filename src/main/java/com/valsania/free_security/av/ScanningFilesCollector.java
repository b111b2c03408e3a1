/*
 * Gathers paths to scan on a background AsyncTask and returns them as a thread-safe queue.
 * SCAN_APPS queues the source paths of non-system apps not yet recorded as clean. SCAN_FILES walks
 * external storage recursively and queues every file whose MIME type is not image, audio or video.
 * Any other scanType returns an empty queue. Entries are bare paths, without the "name;" prefix
 * that CollectPackages writes.
 */
package com.valsania.free_security.av;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.valsania.free_security.database_tables.ApkHashes;
import com.valsania.free_security.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScanningFilesCollector<T> extends AsyncTask<Void, Void, Queue>
{
	public static final int SCAN_FILES = 1;
	public static final int SCAN_APPS = 2;
	Queue<String> queue;
	Context context;
	int scanType;

	/**
	 * Runs doInBackground with no arguments; an AsyncTask instance may be executed only once.
	 */
	public void execute()
	{
		super.execute();
	}

	public ScanningFilesCollector(Context context, int scanType)
	{
		this.context = context;
		this.scanType = scanType;
		queue = new ConcurrentLinkedQueue<>();
	}

	@Override
	protected Queue doInBackground(Void... params)
	{
		if(scanType == SCAN_APPS)
			getInstalledApps();
		else if(scanType == SCAN_FILES)
			getFiles(Environment.getExternalStorageDirectory());
		return queue;
	}

	@Override
	protected void onPostExecute(Queue queue)
	{
		super.onPostExecute(queue);
	}


	public void getFiles(File directory)
	{
		// listFiles returns null for an unreadable or non-directory path; the resulting
		// NullPointerException is swallowed below, so that directory is skipped.
		File listFile[] = directory.listFiles();
		try
		{
			for(File file : listFile)
			{
				if(file.isDirectory())
				{
					getFiles(file);
				}
				else
				{
					String type = Utils.getMimeType(context, (Uri.fromFile(file)));
					// If the MIME lookup gives null, contains throws and this catch skips only
					// that file; a type such as image/png is excluded.
					try
					{
						// media files are not scanned
						if(!type.contains("image") && !type.contains("audio") && !type.contains("video"))
							queue.add(file.getAbsolutePath());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(NullPointerException e)
		{
		}
	}

	public void getInstalledApps()
	{
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for(int i = 0; i < packs.size(); i++)
		{
			PackageInfo packageInfo = packs.get(i);
			// Apps with FLAG_SYSTEM set are never queued.
			if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{
				try
				{
					// only queue apps not already recorded as clean
					if(ApkHashes.find(ApkHashes.class, "path = ? and infected = ?", getSourceDir(context, packageInfo.packageName), "0").size() <= 0)
					{
						try
						{
							queue.add(getSourceDir(context, packageInfo.packageName));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Throws when the package is no longer installed; getInstalledApps catches it and skips that
	 * app.
	 */
	public String getSourceDir(Context context, String packageName) throws Exception
	{
		return context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
	}
}
