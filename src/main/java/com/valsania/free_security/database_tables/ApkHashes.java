/*
 * Sugar ORM record holding an APK's hash, path and infected string.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class ApkHashes extends SugarRecord {
   public String hash;
   public String path;
   public String infected;
   public ApkHashes() {
   }

}
