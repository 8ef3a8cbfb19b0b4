package com.welvitix;

/**
 * Indicates an action not supported by the desktop
 */
public class DesktopException extends RuntimeException
{

  /**
   * Unchecked, so it passes through callers without a throws clause.
   */
  public DesktopException (String message)
  {
    super (message);
  }
}
