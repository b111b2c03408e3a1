/*
 * Sugar ORM record holding a package name and its scan time as text.
 */
package com.valsania.free_security.database_tables;

import com.orm.SugarRecord;

public class BoostedTable extends SugarRecord {
    public String mPackage;
    public String mScanTime;

    public BoostedTable() {
    }

}
