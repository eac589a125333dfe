/*
 * A Site identified only by a QVName; CompoundPart attaches one to each self capability it builds.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QVName;

public class NamedSite implements Site {

   private static final long serialVersionUID = 1L;

   private QVName qvName;

   public NamedSite(QVName qvName) {
      this.qvName = qvName;
   }

   @Override
   public QVName getQVName() {
      return qvName;
   }

   /**
    * Hash and equals both use only the QVName, null included, so two sites for equal QVNames are
    * interchangeable as map keys.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((qvName == null) ? 0 : qvName.hashCode());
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
      NamedSite other = (NamedSite) obj;
      if (qvName == null) {
         if (other.qvName != null)
            return false;
      } else if (!qvName.equals(other.qvName))
         return false;
      return true;
   }
   
}
