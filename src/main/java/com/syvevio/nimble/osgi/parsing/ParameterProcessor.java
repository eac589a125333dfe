/*
 * Callback that receives each parsed attribute and directive; returning true keeps the pair for
 * postProcess, which builds the result.
 */
package com.syvevio.nimble.osgi.parsing;

import java.util.Map;

public interface ParameterProcessor<T> {

    boolean processAttribute(String name, String value) throws ParseException;

    boolean processDirective(String name, String value) throws ParseException;

    T postProcess(Map<String, String> attributes, Map<String, String> directives) throws ParseException;

    void reset();
}
