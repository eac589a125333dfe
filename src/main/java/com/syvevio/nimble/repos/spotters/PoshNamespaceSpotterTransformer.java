/*
 * Turns each Posh-Namespace-<name> manifest header into a posh.namespace capability on the
 * active-bundle extras. The lowercased suffix becomes the namespace. An optional leading version
 * in the value sets the capability version, and the remaining comma-separated entries become a
 * quoted commands attribute. split does the quote-aware splitting and XML-escapes each character
 * except the double quote.
 */
package com.syvevio.nimble.repos.spotters;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoshNamespaceSpotterTransformer extends SpotterTransformer
{
  private static final String POSH_NAMESPACE_MANIFEST_ATTRIBUTE_PREFIX = "Posh-Namespace-";
  
  private static final String POSH_NAMESPACE_CATEGORY = "posh.namespace";
  
  private static final String POSH_NAMESPACE_COMMANDS = "commands";
  
  @Override
  public void process(Map<String, String> attrs) throws FormatException
  {
    for (Map.Entry<String, String> attr : attrs.entrySet()) {
      processCommandHeader(attr.getKey(), attr.getValue());
    }
  }

  private void processCommandHeader(String key, String value) throws FormatException
  {
    // The key match is case-sensitive, and a bare "Posh-Namespace-" with nothing after it is
    // ignored.
    if(key.startsWith(POSH_NAMESPACE_MANIFEST_ATTRIBUTE_PREFIX) && 
        key.length() > POSH_NAMESPACE_MANIFEST_ATTRIBUTE_PREFIX.length()) {
      processPoshNameSpace(key, value);
    }
  }

  private void processPoshNameSpace(String key, String value) throws FormatException
  {
    String cmdNamespace = key.substring(POSH_NAMESPACE_MANIFEST_ATTRIBUTE_PREFIX.length()).toLowerCase();
    List<String> vals = split(value.trim(), ',');
    // A value counts as versioned when its first entry starts with a digit. For example,
    // "1.2,ls,cd" gives version 1.2 and commands ls and cd. An empty value gives an empty list, so
    // get(0) throws IndexOutOfBoundsException.
    boolean hasVersion = vals.get(0).charAt(0) >= '0' && vals.get(0).charAt(0) <= '9';
    Version ver = Version.DEFAULT_VERSION;
    if(hasVersion) {
      ver = Version.parseVersion(vals.get(0));
      vals.remove(0);
    }
    
    CapabilityHelper capHelper = new CapabilityHelper(POSH_NAMESPACE_CATEGORY, cmdNamespace).ver(ver);
    // Several commands are joined into one quoted string, e.g. ls and cd give 'ls,cd', and none
    // gives ''. The closing quote overwrites the trailing comma.
    if(vals.size() != 1) {
      StringBuilder bldr = new StringBuilder(vals.size() * 8);
      bldr.append('\'');
      for(String val : vals) bldr.append(val).append(",");
      if (vals.isEmpty()) bldr.append('\''); else bldr.setCharAt(bldr.length() - 1, '\'');
      capHelper.attr(POSH_NAMESPACE_COMMANDS, bldr.toString());
    } else {
      capHelper.attr(POSH_NAMESPACE_COMMANDS, "'" + vals.get(0) + "'");
    }
    getExtrasForCategory("osgi.active.bundle").cap(capHelper );
  }
  
  /**
   * Double quotes switch a quoted state in which the delimiter does not split; the quotes
   * themselves are kept. Pieces are trimmed. For example, a,"b,c" gives [a, "b,c"], and "a,,b"
   * keeps an empty middle piece. A quote left open throws FormatException.
   */
  static List<String> split(String val, char delim) throws FormatException
  {
    ArrayList<String> split = new ArrayList<String>();
    
    StringBuilder current = new StringBuilder(64);
    
    boolean quoted = false;
    
    for (int i = 0; i < val.length(); i++) {
      char ch = val.charAt(i);
      if (!quoted && ch == delim) {
        split.add(current.toString().trim());
        current.setLength(0);
      } else if (ch == '"') {
        quoted = !quoted;
        current.append('"');
      } else {
        appendEscaped(current, ch);
      }
    }

    // A trailing delimiter leaves current empty, so "a," yields just [a] with no empty last piece.
    if (current.length() != 0 && (quoted == false)) {
      split.add(current.toString().trim());
    } else if(quoted) {
      throw new FormatException("unclosed quote in " + val);
    }
    return split;
  }

  /**
   * Escapes the whole string one character at a time with the same rules that split uses.
   */
  private String escapeEntities(String input) {
    
    StringBuilder builder = new StringBuilder();
    for(int i = 0; i < input.length(); i++) {
      // handle escaped Entities
      char ch = input.charAt(i);
      appendEscaped(builder, ch);
    }
    return builder.toString();
  }

  /**
   * Replaces the five XML special characters with entities, e.g. a<b becomes a&lt;b.
   */
  private static void appendEscaped(StringBuilder bldr, char ch)
  {
    // An apostrophe becomes &apos;, so a command containing ' cannot end the single quotes that
    // processPoshNameSpace wraps around the list.
    switch(ch) {
      case '&' :
        bldr.append("&amp;");
        break;
      case '\'' :
        bldr.append("&apos;");
        break;
      case '\"' :
        bldr.append("&quot;");
        break;
      case '>' :
        bldr.append("&gt;");
        break;
      case '<' :
        bldr.append("&lt;");
        break;
      default:
        bldr.append(ch);
        break;
    }
  }
}
