package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.AttributeType;

import java.util.Map;

/**
 * A ParameterProcessor that is also told the declared type of each attribute, e.g. Long for
 * "n:Long=5". Untyped attributes come with AttributeType.DEFAULT.
 */
public interface TypedParameterProcessor<T> extends ParameterProcessor<T> {

	boolean processAttribute(String name, String value, AttributeType type) throws ParseException;

	T postProcess(Map<String, String> attributes, Map<String, String> directives, Map<String, AttributeType> types) throws ParseException;
}
