/*
 * Sugar ORM record holding a package name and a time string.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class OptimizedTable extends SugarRecord{
   public String mPackage;
   public String mTtime;

   public OptimizedTable() {
   }

}
