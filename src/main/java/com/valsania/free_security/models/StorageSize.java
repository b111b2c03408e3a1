/*
 * Holds a storage amount as a float value with its unit suffix.
 */
package com.valsania.free_security.models;

public class StorageSize {

   public float value;
   public String suffix;

}
