/*
 * Work a builder contributes, run once per part group.
 */
package com.syvevio.nimble.core.building;

public interface CycleScopedAction  {
  void run();
}
