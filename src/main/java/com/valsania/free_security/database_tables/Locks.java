/*
 * Sugar ORM record holding one package string in packos.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class Locks extends SugarRecord {
   public String packos;
   public Locks() {
   }
}
