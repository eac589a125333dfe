package com.syvevio.nimble.core.modelmaker;

/**
 * The scalar types a typed attribute may declare. The constants are spelled as the type names
 * appear in a manifest (e.g. "n:Long=3"), since they are looked up with Enum.valueOf.
 */
public enum ScalarType
{
  String, Version, Long, Double
}
