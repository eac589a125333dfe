/*
 * Identifies a part by its QVName plus an instance name, where the empty string marks the default
 * instance. Each constructor call also takes a fresh number from a process-wide counter, but that
 * number appears only in toShortString; equality and hashing use the string form and ordering uses
 * QVName then instance name. parse reads the same '#'-separated form that toString writes.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class PartID implements Comparable<PartID>, Serializable {

   private static final long serialVersionUID = 2L;

   /**
    * Shared by all instances; getAndIncrement keeps numbers distinct across threads.
    */
   private static final AtomicInteger idCounter = new AtomicInteger(0);

   public static final String DEFAULT_INSTANCE_NAME = "";

   private final QVName qvName;
   private final int partNo;
   private final String instanceName;

   /**
    * Cached on first use; the cached text stays correct because the fields it is built from are
    * final.
    */
   private String stringForm;
   private String shortForm;

   public PartID(QVName qvName) {
      this(qvName, DEFAULT_INSTANCE_NAME);
   }

   /**
    * Produce a PartID that includes an instance name - this will distinguish
    * different instances of the same part type.
    * 
    * @param qvName
    * @param instanceName
    */
   public PartID(QVName qvName, String instanceName) {
      if (qvName == null)
         throw new NullPointerException("The QVName of a PartID cannot be null");
      if(instanceName == null)
         throw new NullPointerException("The instanceName of a PartID cannot be null");

      this.qvName = qvName;
      this.instanceName = instanceName;
      
      // Two IDs built from identical arguments get different numbers yet are equal under equals.
      this.partNo = idCounter.getAndIncrement();
   }

   public PartID(PartID partID, String instanceName) {
      this(partID.qvName, instanceName);
   }
   
   public String getCategory() {
      return qvName.getCategory();
   }

   public String getName() {
      return qvName.getName();
   }

   public Version getVersion() {
      return qvName.getVersion();
   }

   /**
    * Don't assume that this is the only object used to represent this part
    */
   public QVName getQVName() {
      return qvName;
   }

   public QName getQName() {
      return qvName.getQName();
   }

   /**
    * 
    * @return instance name, i.e. "" for a default instance.
    */
   public String getInstanceName() {
      return instanceName;
   }

   public int getPartNo() {
      return partNo;
   }
   
   @Override
   public int compareTo(PartID that) {
      // partNo plays no part in ordering.
      int qvCmp = qvName.compareTo(that.qvName);
      if (qvCmp != 0){
         return qvCmp;
      }
      return instanceName.compareTo(that.instanceName);
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes the cached string form, so it agrees with equals.
      result = prime * result + ((toString() == null) ? 0 : toString().hashCode());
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
      PartID other = (PartID) obj;
      if (toString() == null) {
         if (other.toString() != null)
            return false;
      } else if (!toString().equals(other.toString()))
         return false;
      return true;
   }

   @Override
   public String toString() {
      if(stringForm == null) {
         // Example: a default instance prints as the QVName alone; instance x appends '#x'.
         stringForm = qvName + (instanceName.equals("") ? "" : "#" + instanceName);
      }
      return stringForm;
   }
   
   public String toShortString() {
      if(shortForm == null) {
         shortForm = partNo + "   " + qvName.toShortString() + 
                              (instanceName.equals("") ? "" : "#" + instanceName);
      }

      return shortForm;
   }

   public static PartID parse(String qnameStr) throws FormatException {
      // Text without '#' gives the default instance, 'Q#x' gives instance x, and three or more
      // pieces fail. A trailing '#' leaves an empty last piece that split drops, so it also yields
      // the default instance.
      String[] qvNameThenPartName = qnameStr.split("#");
      String instanceName = PartID.DEFAULT_INSTANCE_NAME;
      if(qvNameThenPartName.length == 2) {
         instanceName = qvNameThenPartName[1];
      } else if(qvNameThenPartName.length > 2) {
         throw new FormatException("Illegal PartID format: expected category/name:version#partName, found: " +
               qnameStr);
      }
      QVName ruleName = QVName.parse(qvNameThenPartName[0]);
      return new PartID(ruleName, instanceName);
   }
}
