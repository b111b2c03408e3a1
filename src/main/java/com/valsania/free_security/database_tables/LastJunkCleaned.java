/*
 * Sugar ORM record pairing a package name with a scan time string; the empty constructor serves
 * the ORM.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class LastJunkCleaned extends SugarRecord {
   public String mScanTime;
   public String mPackageName;
   public LastJunkCleaned(){}
   public LastJunkCleaned(String scanTime,String pkgName){
      this.mScanTime = scanTime;
      this.mPackageName = pkgName;
   }

}
