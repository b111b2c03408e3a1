/*
 * Holds total and free storage amounts as two public longs.
 */
package com.valsania.free_security.models;

public class SDCardInfo {

   public long total;
   public long free;

}
