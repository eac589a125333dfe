/*
 * Tests the modelmaker builder helpers, which turn chained settings into model objects through
 * digest(). A digested part puts a builder requirement at index 0, ahead of its own requirements.
 * Every requirement and capability takes the part's name and version as its site. An extension
 * lists its self capability first. A capability without a name fails validation. AttributeType
 * turns text into typed values.
 */
package com.syvevio.nimble.core.modelmaker;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CoreConstants;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HelpersTest {

  private static final VersionRange ANY = VersionRange.ANY_VERSION;

  @Test
  void digestedPartStartsWithItsBuilderRequirement() throws Exception {
    // ver(1, 2) gives version 1.2.0, and closedMin(1).openMax(2) gives [1,2).
    Part part = new PartHelper("bundle", "a").ver(1, 2)
        .req(new RequirementHelper("pkg", "x").closedMin(1).openMax(2))
        .cap(new CapabilityHelper("pkg", "y").ver(1).attr("k", "v"))
        .artifact("jar", URI.create("file:/a.jar"))
        .digest();

    assertEquals(new QVName("bundle", "a", new Version(1, 2, 0, "")), part.getQVName());
    // The count is two: the builder requirement plus x.
    assertEquals(2, part.getRequirementCount());
    Requirement builder = part.getRequirement(0);
    assertSame(builder, part.getBuilderRequirement());
    assertEquals(CoreConstants.BUILDER_CATEGORY, builder.getCategory());
    // The builder requirement is in the builder category and is named after the part's category,
    // "bundle".
    assertEquals("bundle", builder.getName());
    Requirement x = part.getRequirement(1);
    assertEquals("x", x.getName());
    assertEquals(part.getQVName(), x.getSite().getQVName());
    // The range [1,2) contains 1.5 but not 2.0 at its open upper bound.
    assertTrue(x.getVersionRange().contains(new Version(1, 5, 0, "")));
    assertFalse(x.getVersionRange().contains(new Version(2, 0, 0, "")));

    Capability y = part.getCapability(new QRName("pkg", "y", ANY));
    assertEquals("v", y.getAttributes().getAttrs().get("k"));
    assertEquals(part.getQVName(), y.getSite().getQVName());
    assertEquals(URI.create("file:/a.jar"), part.getURIForArtifact("jar"));
    // EntityHelper maps the capability to the given implementation string.
    assertEquals("impl", new EntityHelper(part).cap(y, "impl").toEntity().get(y));
  }

  @Test
  void givenBuilderRequirementAndNamedInstance() throws Exception {
    // Although builderReq is called after req, the given builder requirement replaces the default
    // one and still sits at index 0.
    Part own = new PartHelper("bundle", "b")
        .req(new RequirementHelper("pkg", "x"))
        .builderReq(new RequirementHelper(CoreConstants.BUILDER_CATEGORY, "custom"))
        .digest();
    assertEquals(2, own.getRequirementCount());
    assertEquals("custom", own.getRequirement(0).getName());

    // a named instance keeps its requirements and capabilities in its instance extension
    Part named = new PartHelper("bundle", "c").instance("i1")
        .req(new RequirementHelper("pkg", "x"))
        .cap(new CapabilityHelper("pkg", "z"))
        .digest();
    // A named instance still has the builder requirement first and x second.
    assertEquals("i1", named.getInstanceName());
    assertEquals("bundle", named.getRequirement(0).getName());
    assertEquals("x", named.getRequirement(1).getName());
    assertNotNull(named.getCapability(new QRName("pkg", "z", ANY)));
    // The self capability is found by the part's own name and version as a range. It records the
    // instance name in its iname attribute.
    Capability self = named.getCapability(named.getQVName().asRange());
    assertEquals("i1", self.getAttributes().getAttrs().get("iname"));
  }

  @Test
  void digestedExtensionHasSelfCapabilityFirst() throws Exception {
    Extension ext = new ExtensionHelper("ext", "e").ver(1)
        .setTarget("bundle", "a", ANY)
        .cap(new CapabilityHelper("svc", "s"))
        .req(new RequirementHelper("pkg", "x"))
        .digest();

    List<Capability> caps = ext.getCapabilities();
    // There are two capabilities: the self one, marked selfcap="true", and svc/s. The non-self
    // capability and the requirement take the extension's name as their site.
    assertEquals(2, caps.size());
    assertEquals(ext.getQVName(), caps.get(0).getQVName());
    assertEquals("true", caps.get(0).getAttributes().getAttrs().get("selfcap"));
    assertEquals(ext.getQVName(), caps.get(1).getSite().getQVName());
    assertEquals(ext.getQVName(), ext.getRequirements().get(0).getSite().getQVName());
    assertEquals(new QRName("bundle", "a", ANY), ext.getTargetQRName());
  }

  @Test
  void unnamedCapabilityIsInvalid() {
    // An unnamed capability fails both on its own and inside a part's digest.
    assertThrows(ValidationException.class, () -> new CapabilityHelper("pkg").digest());
    assertThrows(ValidationException.class,
        () -> new PartHelper("bundle", "a").cap(new CapabilityHelper("pkg")).digest());
  }

  @Test
  void attributeTypesParseTheirText() {
    // The default type keeps the text as it is and does not split on commas.
    assertEquals("a,b", AttributeType.DEFAULT.parseString("a,b"));
    // ScalarType.valueOf looks the scalar type up by name, and a Long type gives a boxed Long.
    assertEquals(3L, new AttributeType(false, ScalarType.valueOf("Long")).parseString("3"));
    assertEquals(1.5, new AttributeType(false, ScalarType.Double).parseString("1.5"));
    assertEquals(new Version(1, 2, 0, ""), new AttributeType(false, ScalarType.Version).parseString("1.2"));
    // A list type splits on commas and trims the spaces, so "1, 2" gives [1, 2].
    assertEquals(List.of(1L, 2L), new AttributeType(true, ScalarType.Long).parseString("1, 2"));
    // The Java text a\,b,c has an escaped comma, so it splits into "a,b" and "c".
    assertEquals(List.of("a,b", "c"), new AttributeType(true, ScalarType.String).parseString("a\\,b,c"));

    assertThrows(IllegalArgumentException.class, () -> new AttributeType(false, ScalarType.Long).parseString("x"));
    // One bad element makes the whole list fail.
    assertThrows(IllegalArgumentException.class, () -> new AttributeType(true, ScalarType.Version).parseString("1.0,1.x"));
  }
}
