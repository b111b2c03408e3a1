/*
 * Sugar ORM record holding a name with a numeric date.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class UpdateTable extends SugarRecord {
   public long date;
   public String name;
   public UpdateTable() {
   }
}
