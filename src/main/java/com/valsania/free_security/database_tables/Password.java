/*
 * Sugar ORM record holding a single password string.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class Password extends SugarRecord {
   public String password;
   public Password() {
   }
}
