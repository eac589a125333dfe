package com.syvevio.nimble.core.modelmaker;

/**
 * Thrown when a helper's accumulated state cannot be digested into a valid model element.
 */
public class ValidationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ValidationException(String message)
  {
    super(message);
  }
}
