package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QVName;

/**
 * An entity is a component of a system that is described uniquely by the
 * expression of capabilities. I.e. an entity can be uniquely described by a
 * predicate that matches all of its capabilities.
 */
public interface Entity {

   Part getPart();
   
   /**
    * Lookup keyed by a part's QVName; the result type is not fixed by this interface.
    */
   Object get(QVName partQVN);

   Object get(Capability cap);
}
