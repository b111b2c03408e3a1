/*
 * Scans a queue of "name;path" entries on its own thread, one entry per pass. Every verdict is
 * stored, so later collections can skip clean packages. Progress, infection count and completion
 * are posted on the default EventBus as MessageEvent codes 0, 1 and 2. The static running flag is
 * shared with ScannerService, which checks it before starting a new collection. The flag is set at
 * start and cleared on finish, on an empty queue, and by interrupt.
 */
package com.valsania.free_security.av.business.antivirus_scanning;

import android.os.Handler;

import com.valsania.free_security.MessageEvent;
import com.valsania.free_security.av.engine.Engine;
import com.valsania.free_security.database_tables.ApkHashes;
import com.valsania.free_security.database_tables.InfectionsTable;
import com.valsania.free_security.utils.MD5;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

public class Scanner extends Thread
{
	public static boolean running = false;
	DateFormat df;
	Queue<String> queue;
	Engine engine;
	String scanResult = null;
	File file;
	ApkHashes apkHashes;
	int numberOfInfections;
	int numberOfPackagesToScan;
	int counter = 0;
	int prog;
	Handler h;

	public Scanner(Engine e, Queue q, Handler h)
	{
		this.engine = e;
		this.queue = q;
		this.h = h;
		df = new SimpleDateFormat("dd-MM-yyyy");
	}

	@Override
	public void run()
	{
		running = true;
		// Taken once at start, so progress is relative to the initial queue size.
		numberOfPackagesToScan = queue.size();
		if(numberOfPackagesToScan == 0)
		{
			EventBus.getDefault().post(new MessageEvent(2, "0"));
			running = false;
			return;
		}
		do
		{
			if(!this.isInterrupted())
			{
				counter++;
				try
				{
					// Counts attempted entries, including ones whose scan fails; for example the
					// 3rd of 8 entries gives 3*100/8 = 37.
					prog = ((counter) * 100) / numberOfPackagesToScan;
				}
				catch(ArithmeticException e)
				{

				}
				EventBus.getDefault().post(new MessageEvent(0, prog + ""));
				String packageName = queue.poll();
				try
				{
					// The part after ";" is the APK path; if poll returned null, file keeps its
					// value from the previous pass.
					file = new File(packageName.split(";")[1]);
				}
				catch(NullPointerException e)
				{

				}
				try
				{
					scanResult = engine.scanFile(file);

				}
				catch(NullPointerException e)
				{
					// A failed scan is neither saved nor counted, so the entry is scanned again
					// next time.
					continue;
				}

				// A null result from the engine is treated as clean; any other value is the threat
				// name stored below.
				if(scanResult == null)
				{
					// no threat
					apkHashes = new ApkHashes();
					if(file != null)
						apkHashes.hash = MD5.calculateMD5(file);
					apkHashes.infected = "0";
					apkHashes.path = packageName;
					apkHashes.save();
				}
				else
				{
					// threat found
					apkHashes = new ApkHashes();
					if(file != null)
						apkHashes.hash = MD5.calculateMD5(file);
					apkHashes.infected = "1";
					apkHashes.path = packageName;
					apkHashes.save();
					// Only the first detection of a package adds an InfectionsTable row, so
					// rescans do not duplicate it; new rows start with ignored "false" and the
					// date formatted as dd-MM-yyyy.
					List<InfectionsTable> list = InfectionsTable.find(InfectionsTable.class, "packa = ?", packageName);
					if(list.size() == 0)
					{
						// no infection recorded yet for this package
						InfectionsTable i = new InfectionsTable();
						Date d = new Date(System.currentTimeMillis());
						i.date = df.format(d);
						i.infection = scanResult;
						i.packa = packageName;
						i.type = 2;
						i.ignored = "false";
						i.save();
					}
					numberOfInfections++;
					EventBus.getDefault().post(new MessageEvent(1, "" + numberOfInfections));
				}
			}
		}
		while(queue.size() > 0 && !this.isInterrupted());
		// Posted both on normal end and after an interrupt, carrying the infections found so far.
		EventBus.getDefault().post(new MessageEvent(2, numberOfInfections + ""));
		running = false;
	}

	@Override
	public void interrupt()
	{
		// Clears running at once so ScannerService can start a new collection before run has
		// returned.
		super.interrupt();
		running = false;
	}

}
