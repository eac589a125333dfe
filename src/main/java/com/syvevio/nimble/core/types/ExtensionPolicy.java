package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

/**
 * An ExtensionPolicy is an asymmetric dependency, indicated from the extension
 * to its target.
 */

public class ExtensionPolicy implements RepositoryEntry {
   
   private QRName targetQRN;
   private QVName extQVN;

   /**
    * Both values are stored as given, with no null checks, and this class does not override equals
    * or hashCode.
    */
   public ExtensionPolicy(QRName targetQRN, QVName extQVN) {
      this.targetQRN = targetQRN;
      this.extQVN = extQVN;
   }
   
   public QRName getTargetQRN() {
      return targetQRN;
   }
   
   public QVName getExtQVN() {
      return extQVN;
   }
}
