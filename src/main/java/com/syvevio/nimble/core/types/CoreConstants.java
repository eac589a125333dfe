/*
 * Shared names for categories and parts; BUILDER_CATEGORY marks the requirement CompoundPart
 * treats as a part's builder requirement, and the primordial builder name is derived from it.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QName;

public interface CoreConstants {

   public String BUILDER_CATEGORY = "builder";
   public String PRIMORDIAL_BUILDER = "primordial." + BUILDER_CATEGORY;
   public String PRIMORDIAL_CATEGORY = "primordial.category";
   public String PRIMORDIAL_PART = "primordial.part";

   public QName PRIMORDIAL_BUILDER_QNAME = new QName(BUILDER_CATEGORY, PRIMORDIAL_BUILDER);

   public String ROOT_REQUEST = "root.request";
   public String DEFAULT_CONFIG_NAME = "default";
   public String CONFIG_NAME = "nimble.config.name";

}
