/*
 * Declares a string constant holding one custom Android permission name.
 */
package com.dravetro.dravetro;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.dravetro.platinumotto.permission.C2D_MESSAGE";
  }
}
