package com.syvevio.types.criteria;

import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TypedProperty implements Comparable<TypedProperty> {
  private String name;
  private Object value;
  public static final Object NO_VALUE = null;

  /**
   * Instantiates a new Typed Property
   * @param name The Property name
   * @param value the Property Value
   */
  public TypedProperty(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Instantiates a new Typed Property using a name, type and value.
   * If the type names Integer, Long, Short, Double, Float, Boolean or Character
   * (ignoring case), the value is parsed to that type; otherwise the value is
   * kept as a String.
   * @param name The property name
   * @param type The property type
   * @param value The property value
   * @throws NumberFormatException if the value cannot be parsed to the given type
   */
  public TypedProperty(String name, String type, String value) {
    Object tVal;
    if (value == null)
    {
      // A null value gives no value whatever the type, so no parsing happens.
      tVal = NO_VALUE;
    }
    else if (Integer.class.getSimpleName().equalsIgnoreCase(type)) {
      tVal = Integer.parseInt(value);
    } else if (Long.class.getSimpleName().equalsIgnoreCase(type)) {
      tVal = Long.parseLong(value);
    } else if (Short.class.getSimpleName().equalsIgnoreCase(type)) {
      tVal = Short.parseShort(value);
    } else if (Double.class.getSimpleName().equalsIgnoreCase(type)) {
      tVal = Double.parseDouble(value);
    } else if (Float.class.getSimpleName().equalsIgnoreCase(type)) {
      tVal = Float.parseFloat(value);
    } else if (Boolean.class.getSimpleName().equalsIgnoreCase(type)) {
      // Any text other than "true", ignoring case, gives false and never throws.
      tVal = Boolean.parseBoolean(value);
    } else if (Character.class.getSimpleName().equalsIgnoreCase(type)) {
      // As in parse, the value is a decimal character code, and codes outside 0 to 65535 throw.
      int ival = Integer.parseInt(value);
      if (ival < 0 || ival > Character.MAX_VALUE)
        throw new NumberFormatException("value " + value + " is out of the range of legal values for chars");
      char cval = (char) ival;
      tVal = new Character(cval);
    } else {
      tVal = value;
    }
    this.name = name;
    this.value = tVal;
  }

  /**
   * Parse a string as a single name-typed-value expression. It is used to create a TypedProperty instance.
   *
   * Valid typed-name-value expressions are of the form:
   * <br><pre>{@code
   * nameexpr := name [=value]
   * name := <string not containing "=">
   * value := <integer> | <short> | <long> | <float> | <double> | <char> | <boolean> | <string>
   * integer := <sequence of digits> | <sequence of digits>i |  <sequence of digits>I
   * short := <sequence of digits>s | <sequence of digits>S
   * long := <sequence of digits>l | <sequence of digits>L
   * float := <sequence of digits>.<sequence of digits> | <sequence of digits>f | <sequence of digits>F
   * double := <sequence of digits>d | <sequence of digits>D
   * char := <sequence of digits>c | <sequence of digits>C
   * boolean := true | false
   * string := "\""<sequence of chars>"\"" | "="<sequence of chars>
   *}</pre>
   * The value is kept as a string if it cannot be parsed to a number as per the above rules
   *
   * @param tnvStr a string containing a single typed property expression
   * @return a TypedProperty object reflecting that property
   * @throws NumberFormatException if the string number has a range issue (eg 1234544c has an int too big to fit in a char)
   */
  public static TypedProperty parse(String tnvStr) throws NumberFormatException {
    // The limit of 2 splits only on the first "=", so values may contain "=". With no "=" at all
    // the property has no value.
    String[] n_tv = tnvStr.split("=", 2);
    String name  = n_tv[0];
    if (n_tv.length == 1)
      return new TypedProperty(name, NO_VALUE);
    Object value = parseValue(n_tv[1]);
    return new TypedProperty(name, value);
  }
  /**
   * Convert an expression to a typed value
   * @param valStr the value expression
   * @return the typed value
   */
  private static Object parseValue(String valStr) {
    // a leading "=" marks the rest as a literal string
    if (valStr.startsWith("="))
    {
      // The value of "a==5" is the String "5", not a number.
      return valStr.substring(1);
    }
    // a double-quoted value is a string
    String unquoted = unquote(valStr);
    if (!valStr.equals(unquoted))
    {
      return unquoted;
    }
    // otherwise try a number, then a boolean, then fall back to a string
    Object val = parseNumber(valStr);
    if (val == null)
      val = parseNonNumber(valStr);
    return val;
  }

  private static String unquote(String maybeQuoted)
  {
    // The length check stops a lone double quote from being stripped, where substring(1, 0) would
    // throw.
    if (maybeQuoted.length() != 1)
    {
      if (maybeQuoted.startsWith("\"") && maybeQuoted.endsWith("\"")) {
        return maybeQuoted.substring(1, maybeQuoted.length() - 1);
      }
    }
    return maybeQuoted;
  }

  private static Object parseNonNumber(String valStr) {
    Object value;
    if (Boolean.TRUE.toString().equals(valStr)) {
      value = Boolean.TRUE;
    } else if (Boolean.FALSE.toString().equals(valStr)) {
      value = Boolean.FALSE;
    } else
      value = valStr;
    return value;
  }

  private static Object parseNumber(String valStr) {
    if (valStr == null || valStr.length() == 0)
      return null;

    char lastCh = valStr.charAt(valStr.length() - 1);

    // A single character is a number only if it is a digit; "-" or "L" alone falls through to the
    // non-number parse.
    if (valStr.length() == 1) {
      if (isInt(lastCh)) {
        return Integer.parseInt(Character.toString(lastCh));
      }
      return null;
    }

    // A trailing digit means there is no type suffix and the whole string is the number; otherwise
    // the last character is taken as the suffix, so "12L" gives "12".
    String numStr = isInt(lastCh) ? valStr : valStr.substring(0, valStr.length() - 1);
    // This rejects forms like "3.f", which then fall back to a string.
    if (numStr.endsWith(".")) // ends with a point, so not a valid number
      return null;
    if (numStr.equals("-")) // just a minus sign, so not a valid number
      return null;
    boolean seenPoint = false;
    for (int i = 0; i < numStr.length(); i++) {
      // numStr is a prefix of valStr, so indexing valStr here reads the same characters and never
      // reaches a stripped suffix.
      char ch = valStr.charAt(i);
      boolean isPoint = (ch == '.');
      // A minus sign is accepted only as the first character, so "1-2" is not a number.
      if (!(isInt(ch) || isPoint || i == 0 && ch == '-')) // not an int, point or initial minus sign, so not a valid number
        return null;
      if (isPoint) {
        if (seenPoint)
          return null; // not a valid number if we've already seen a point
        else
          seenPoint = true;
      }
    }

    // Without a suffix, a point makes the value a Float rather than a Double, so "1.5" gives Float
    // 1.5.
    if (isInt(lastCh)) {
      if (seenPoint) {
        return Float.parseFloat(valStr);
      } else {
        // Digits that overflow an int throw NumberFormatException here instead of falling back to
        // a string; "99999999999" throws.
        return Integer.parseInt(valStr);
      }
    }
    else if (seenPoint && "iIlLsScC".indexOf(lastCh) >= 0) {
      return null; // a point with an integer or char suffix, so not a valid number
    }
    else if (lastCh == 'i' || lastCh == 'I') {
      return Integer.parseInt(numStr);
    }
    else if (lastCh == 'l' || lastCh == 'L') {
      return Long.parseLong(numStr);
    }
    else if (lastCh == 's' || lastCh == 'S') {
      return Short.parseShort(numStr);
    }
    else if (lastCh == 'f' || lastCh == 'F') {
      return Float.parseFloat(numStr);
    }
    else if (lastCh == 'd' || lastCh == 'D') {
      return Double.parseDouble(numStr);
    }
    else if (lastCh == 'c' || lastCh == 'C') {
      // The digits are a character code, not a character; "65536c" throws because it exceeds the
      // char range.
      int ival = Integer.parseInt(numStr);
      if (ival < 0 || ival > Character.MAX_VALUE)
        throw new NumberFormatException("value " + numStr + " is out of the range of legal values for chars");
      char cval = (char) ival;
      return new Character(cval);
    }
    else
    {
      return null; //not a number
    }
  }

  static boolean isInt(char ch)
  {
    return ch >= '0' && ch <= '9';
  }

  /**
   *
   * @return The Property name
   */
  public String getName() {
    return name;
  }

  /**
   *
   * @return The Property value
   */
  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    String valStr;
    // A null value reaches the NO_VALUE test before the array branch, which calls getClass and
    // would fail on null.
    if(value instanceof String)
    {
      String str = (String) value;
      // A string already wrapped in single quotes is printed as is, the same form that arrays are
      // printed in.
      if (str.startsWith("'") && str.endsWith("'"))
      {
        valStr = str;
      }
      else
        valStr = "\"" + value.toString() + "\"";
    }
    else if(value instanceof Integer)
        valStr = value.toString();
    else if (value instanceof Short)
      valStr = value.toString() + "s";
    else if(value instanceof Long)
        valStr = value.toString() + "l";
    else if(value instanceof Float)
        valStr = value.toString() + "f";
    else if(value instanceof Double)
        valStr = value.toString() + "d";
    else if(value instanceof Character) {
      char cval = (Character) value;
      // A char prints as its numeric code with a "c" suffix, the form that parse reads back.
      valStr = new Integer(cval).toString() + "c";
    }
    else if(value instanceof Boolean) {
      valStr = value.toString();
    }
    else if (value == NO_VALUE)
      // no value
      return name;
    else if (value.getClass().isArray())
    {
      StringBuilder bldr = new StringBuilder(32);
      bldr.append("'");
      int length = Array.getLength(value);
      if (length > 0)
      {
        for (int i = 0; i < length; i++)
          bldr.append(Array.get(value, i) + " ");
        // This removes the trailing space; an empty array prints as ''.
        bldr.deleteCharAt(bldr.length() -1);
      }
      bldr.append("'");
      valStr = bldr.toString();
    }
    else {
      valStr = value.toString();
    }

    return name + "=" + valStr;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    // This hashes the same fields that equals compares, so equal properties have equal hashes.
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TypedProperty other = (TypedProperty) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }

  /**
   * A convenience method to get a summary String of a set of typed properties
   * @param props the properties
   * @return the summary String
   */
  public static String toString(Set<TypedProperty> props) {
    if (props == null || props.size() == 0)
      return "{}";
    StringBuilder builder = new StringBuilder(props.size() * 16);
    builder.append('{');
    for (TypedProperty prop : props)
      builder.append(prop).append(' ');
    // The set is known to be non-empty here, so this removes only the trailing space.
    builder.deleteCharAt(builder.length() - 1);
    builder.append('}');
    return builder.toString();
  }

  /**
   * A convenience method to get a summary String of a map of untyped properties
   * @param map the properties
   * @return the summary String
   */
  public static String toString(Map<String, Object> map) {
    if (map == null || map.size() == 0)
      return "{}";
    // The TreeSet orders by name through compareTo, so the summary is sorted by name.
    Set<TypedProperty> props = new TreeSet<TypedProperty>();
    for (Map.Entry<String, Object> entry : map.entrySet())
      props.add(new TypedProperty(entry.getKey(), entry.getValue()));
    return toString(props);
  }

  /**
   * A convenience method to get a summary String of a Dictionary of untyped properties
   * @param map the properties
   * @return the summary String
   */
  public static String toString(Dictionary<String, Object> map) {
    if (map == null || map.size() == 0)
      return "{}";
    Set<TypedProperty> props = new TreeSet<TypedProperty>();
    Enumeration<String> keys = map.keys();
    while(keys.hasMoreElements())
    {
      String key = keys.nextElement();
      Object value = map.get(key);
      props.add(new TypedProperty(key, value));
    }
    return toString(props);
  }

  @Override
  public int compareTo(TypedProperty that) {
    // Ordering uses the name only, so two properties with the same name compare equal even when
    // their values differ, and a sorted set keeps just one of them.
    return this.name.toString().compareTo(that.name.toString());
  }
}
