/*
 * Sugar ORM record holding a contacts backup's title and date as strings.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class ContactsBackupTable extends SugarRecord {
   public String title;
   public String date;
   public ContactsBackupTable(){}
}
