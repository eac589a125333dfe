package com.syvevio.nimble.core.modelmaker;

/**
 * Thrown when source metadata cannot be transformed into repository entries.
 */
public class TransformException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TransformException(String message)
  {
    super(message);
  }

  public TransformException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
