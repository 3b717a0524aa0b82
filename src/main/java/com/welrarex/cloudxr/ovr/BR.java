/*
 * Integer ids for data-binding variable names, numbered from zero.
 */
package com.welrarex.cloudxr.ovr;

public class BR {
  public static final int _all = 0;

  public static final int data = 1;

  public static final int model = 2;
}
