/*
 * Sugar ORM record of one infection: name, package, ignored marker, integer type and date string.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class InfectionsTable extends SugarRecord {
   public String infection;
   public String packa;
   public String ignored;
   public int type;
   public String date;
   public InfectionsTable() {
   }
}
