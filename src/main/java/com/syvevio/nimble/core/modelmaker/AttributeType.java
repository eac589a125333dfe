package com.syvevio.nimble.core.modelmaker;

import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The declared type of a capability attribute: a scalar, or a list of scalars.
 */
public class AttributeType
{
  /**
   * Used for attributes that declare no type.
   */
  public static final AttributeType DEFAULT = new AttributeType(false, ScalarType.String);

  private final boolean isList;
  private final ScalarType scalarType;

  public AttributeType(boolean isList, ScalarType scalarType)
  {
    this.isList = isList;
    this.scalarType = scalarType;
  }

  /**
   * Converts the text to this type. A list splits on commas not preceded by a backslash, and each
   * trimmed element is converted. A malformed number or version throws IllegalArgumentException.
   */
  public Object parseString(String value)
  {
    if (!isList) {
      return parseScalar(value);
    }
    List<Object> result = new ArrayList<>();
    StringBuilder element = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '\\' && i + 1 < value.length() && value.charAt(i + 1) == ',') {
        element.append(',');
        i++;
      } else if (ch == ',') {
        result.add(parseScalar(element.toString().trim()));
        element.setLength(0);
      } else {
        element.append(ch);
      }
    }
    result.add(parseScalar(element.toString().trim()));
    return result;
  }

  private Object parseScalar(String value)
  {
    switch (scalarType) {
      case Long:
        return Long.valueOf(value.trim());
      case Double:
        return Double.valueOf(value.trim());
      case Version:
        try {
          return Version.parseVersion(value.trim());
        } catch (FormatException e) {
          throw new IllegalArgumentException("Invalid version: " + value, e);
        }
      default:
        return value;
    }
  }
}
