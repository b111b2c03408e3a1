/*
 * Sugar ORM record holding an SMS backup's title and date strings.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class SmsBackupTable extends SugarRecord {
   public String title;
   public String date;
   public SmsBackupTable(){}
}
