/*
 * Builds the list of installed packages to scan. writePackagesToFile queries the package manager
 * and drops three groups: a fixed exclusion list, packages already recorded as clean, and packages
 * whose source path is under /system/ or /data/app/com.google.android. Each remaining package is
 * written to a cache file as "packageName;sourceDir". When the stream completes or fails, the
 * writer is closed and the listener's onCollectionDone is called, after which getPackagesFromFile
 * reads the same file back line by line. The writer and file are instance fields shared between
 * the setup and the stream callbacks, so each call to writePackagesToFile replaces them.
 */
package com.valsania.free_security.av;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.valsania.free_security.av.engine.iCollectingPackagesListener;
import com.valsania.free_security.database_tables.ApkHashes;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CollectPackages
{
	/**
	 * Opened by writePackagesToFile and closed by the observer's onComplete or onError; stays null
	 * if opening the file failed.
	 */
	BufferedWriter mWriter;
	File mFile;
	Context mContext;
	/**
	 * Notified once per collection run, from onComplete or onError; may be null, which both
	 * callbacks check.
	 */
	iCollectingPackagesListener listener;

	public CollectPackages(Context context, iCollectingPackagesListener listener)
	{
		mContext = context;
		this.listener = listener;
	}

	/**
	 * Defers the installed-package query until subscription, so it runs on whichever scheduler the
	 * subscriber picks; flag 0 requests no extra package details.
	 */
	public Observable<List<PackageInfo>> getUserObservableCallable()
	{
		return Observable.fromCallable(new Callable<List<PackageInfo>>()
		{
			@Override
			public List<PackageInfo> call() throws Exception
			{
				return mContext.getPackageManager().getInstalledPackages(0);
			}
		});
	}

	/**
	 * Throws when the package is no longer installed; callers either catch it or let it end the
	 * stream.
	 */
	public String getSourceDir(Context context, String packageName) throws Exception
	{
		return context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
	}

	public void writePackagesToFile()
	{
		// FileWriter without append truncates any list left from an earlier run.
		mFile = new File(mContext.getCacheDir(), "packages");
		try
		{
			mWriter = new BufferedWriter(new FileWriter(mFile), 1024);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// flatMap turns the single list into one emission per package so each can be filtered on
		// its own. The first subscribeOn, Schedulers.io(), is the one that takes effect, and with
		// no observeOn the filters and observer callbacks also run on an io thread, so
		// onCollectionDone is called there too.
		getUserObservableCallable().flatMap(new Function<List<PackageInfo>, Observable<PackageInfo>>()
		{
			@Override
			public Observable<PackageInfo> apply(List<PackageInfo> packageInfos) throws Exception
			{
				return Observable.fromIterable(packageInfos);
			}
		}).subscribeOn(Schedulers.io())
				.subscribeOn(AndroidSchedulers.mainThread())
				.filter(new Predicate<PackageInfo>()
				{
					@Override
					public boolean test(PackageInfo packageInfo) throws Exception
					{
						// Keeps a package only if its name differs from all nineteen fixed names;
						// any single match drops it.
						if((!(packageInfo.packageName.equals("com.facebook.katana"))) && (!(packageInfo.packageName.equals("com.google.android.play.games"))) && (!(packageInfo.packageName.equals("com.facebook.orca"))) && (!(packageInfo.packageName.equals("com.whatsapp"))) && (!(packageInfo.packageName.equals("com.google.android.apps.maps"))) && (!(packageInfo.packageName.equals("com.google.android.youtube"))) && (!(packageInfo.packageName.equals("com.google.android.gm"))) && (!(packageInfo.packageName.equals("com.instagram.android"))) && (!(packageInfo.packageName.equals("com.google.android.talk"))) && (!(packageInfo.packageName.equals("com.viber.voip"))) && (!(packageInfo.packageName.equals("com.google.android.apps.docs"))) && (!(packageInfo.packageName.equals("com.twitter.android"))) && (!(packageInfo.packageName.equals("jp.naver.line.android"))) && (!(packageInfo.packageName.equals("com.snapchat.android"))) && (!(packageInfo.packageName.equals("com.google.android.calendar"))) && (!(packageInfo.packageName.equals("com.skype.raider"))) && (!(packageInfo.packageName.equals("com.android.chrome"))) && (!(packageInfo.packageName.equals("com.UCMobile.intl"))) && (!(packageInfo.packageName.equals("com.tencent.mm"))))
							return true;
						else
							return false;
					}
				}).filter(new Predicate<PackageInfo>()
		{
			@Override
			public boolean test(PackageInfo packageInfo) throws Exception
			{
				// The lookup key matches the line format written in onNext, "name;sourceDir". An
				// exception from getSourceDir here goes to onError, which ends the whole stream
				// early but still notifies the listener.
				if(ApkHashes.find(ApkHashes.class, "path = ? and infected = ?", packageInfo.packageName + ";" + getSourceDir(mContext, packageInfo.packageName), "0").size() > 0)
				{
					// already recorded as clean, skip it
					return false;
				}
				else
					return true;
			}
		}).subscribe(new Observer<PackageInfo>()
		{
			@Override
			public void onSubscribe(Disposable d)
			{

			}

			@Override
			public void onNext(PackageInfo packageInfo)
			{
				try
				{
					// Packages under /system/ or /data/app/com.google.android. are skipped; for
					// example sourceDir /data/app/com.example-1/base.apk is written as
					// com.example;/data/app/com.example-1/base.apk.
					if(!(getSourceDir(mContext.getApplicationContext(), packageInfo.packageName).startsWith("/system/") || getSourceDir(mContext.getApplicationContext(), packageInfo.packageName).startsWith("/data/app/com.google.android.")))
					{
						mWriter.write(packageInfo.packageName + ";" + getSourceDir(mContext.getApplicationContext(), packageInfo.packageName));
						mWriter.newLine();
					}
				}
				catch(Exception e)
				{
					// A failed lookup or write drops only this package; the stream goes on with
					// the next one.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e)
			{
				try
				{
					// The writer is closed on error too, and the listener is notified with what
					// was written, so the caller does not wait forever.
					mWriter.close();
				}
				catch(IOException e1)
				{
					e1.printStackTrace();
				}
				if(listener != null)
					listener.onCollectionDone();
			}

			@Override
			public void onComplete()
			{
				try
				{
					mWriter.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				if(listener != null)
					listener.onCollectionDone();
			}
		});

	}

	/**
	 * Returns the lines in file order, one entry each. An empty or missing file gives an empty list.
	 */
	public List<String> getPackagesFromFile()
	{
		BufferedReader reader;
		List<String> list = new ArrayList<>();
		try
		{
			reader = new BufferedReader(new FileReader(new File(mContext.getCacheDir(), "packages")));
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			// A missing file yields an empty list, which becomes an empty scan queue for the
			// caller.
			return list;
		}
		try
		{
			String line = null;
			try
			{
				line = reader.readLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			while(line != null)
			{
				list.add(line);
				try
				{
					line = reader.readLine();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			try
			{
				// Closed in finally so the reader is released even if the loop exits on an
				// exception.
				reader.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}

	public Context getContext()
	{
		return mContext;
	}
}
