/*
 * Sugar ORM record of a files backup's title and date; the no-argument constructor is kept for the
 * ORM.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class FilesBackupTable extends SugarRecord {
   public String title;
   public String date;
   public FilesBackupTable(){}
   public FilesBackupTable(String title, String date){
      this.title = title;
      this.date = date;
   }
}
