/*
 * Starts a scan in two steps. onStartCommand prepares the engine from android.db in the files
 * directory and, unless a Scanner is already running, asks CollectPackages to write the package
 * list. onCollectionDone then reads that list into a queue and starts a Scanner if the engine
 * loads. The scanner is held in a static field so stopScanner can interrupt it without a service
 * reference.
 */
package com.valsania.free_security.av.business.antivirus_scanning;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.valsania.free_security.av.CollectPackages;
import com.valsania.free_security.av.engine.Engine;
import com.valsania.free_security.av.engine.iCollectingPackagesListener;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ScannerService extends Service implements iCollectingPackagesListener
{
	Engine engine;
	static Scanner scanner;
	Handler handler;
	List<String> appsList;
	Queue<String> queue = new ConcurrentLinkedDeque<>();
	File databaseFile;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		databaseFile = new File(getFilesDir(), "android.db");
		engine = Engine.getInstance();
		engine.initialize(databaseFile, getApplicationContext());
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
			}
		};
		// Checking Scanner.running prevents a second collection, and so a second scanner, while
		// one is in progress.
		if(!Scanner.running)
			new CollectPackages(getApplicationContext(), ScannerService.this).writePackagesToFile();
		// The system will not recreate the service with this command after killing it.
		return START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCollectionDone()
	{
		CollectPackages c = new CollectPackages(ScannerService.this, ScannerService.this);
		appsList = c.getPackagesFromFile();
		// A fresh queue built from the file's lines, so nothing from an earlier run remains.
		queue = new ConcurrentLinkedDeque<>(appsList);
		// If the engine fails to load, no scanner starts and no completion event is posted.
		if(engine.load())
		{
			scanner = new Scanner(engine, queue, handler);
			if(!scanner.isAlive())
				scanner.start();
		}
	}

	public static void stopScanner()
	{
		if(scanner != null)
			scanner.interrupt();
	}
}
