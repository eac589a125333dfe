/*
 * Reads the ';'-separated parameter list that follows a header clause and hands each parameter to
 * a ParameterProcessor. Each name=value or name:Type=value goes to processAttribute, using the
 * typed three-argument form when the processor is a TypedParameterProcessor. Each name:=value goes
 * to processDirective. Pairs the processor accepts are collected into maps that postProcess turns
 * into the result, so setParameterProcessor must be called before parseParams.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.AttributeType;
import com.syvevio.nimble.core.modelmaker.ScalarType;

import java.util.HashMap;
import java.util.Map;

import static com.syvevio.nimble.osgi.parsing.OSGiHeaderLexer.isToken;
import static com.syvevio.nimble.osgi.parsing.TokenType.*;

public class ParametersParser<T> {

    /**
     * Name of the parameter currently being read; it is reassigned on every loop pass and kept on
     * the parser instance.
     */
    private String name;
    private ParameterProcessor<T> parameterProcessor;

    /**
     * Loops only while the next token is SEMICOLON and leaves the first other token, such as a
     * COMMA between clauses, unread for the caller. A repeated name overwrites the earlier entry
     * in the maps.
     */
    public T parseParams(TokenStream toks) throws ParseException {
        Map<String, String> attributes = new HashMap<>();
        Map<String, AttributeType> attributeTypes = new HashMap<>();
        Map<String, String> directives = new HashMap<>();
        while (SEMICOLON == toks.peek().getType()) {
            toks.next();
            String val;
            // read parameter
            name = name(toks);
            Token eqOrColon = toks.next();
            AttributeType type;
            Token eq;

            if (eqOrColon.getType() == COLON) {
                // COLON means a type comes before the separator, as in size:Long=5, so the EQUALS
                // or DECL_EQUALS token is read after the type.
                type = type(toks);
                eq = toks.next();
            } else {
                type = AttributeType.DEFAULT;
                eq = eqOrColon;
            }

            // The value is read before the separator is checked, so a bad value fails first with
            // IllegalArgumentException.
            val = tokenOrQuoted(toks);
            switch (eq.getType()) {
                case EQUALS:
                    boolean store;
                    if (parameterProcessor instanceof TypedParameterProcessor) {
                        store = ((TypedParameterProcessor<T>) parameterProcessor).processAttribute(name, val, type);
                    } else {
                        store = parameterProcessor.processAttribute(name, val);
                    }
                    //  delegate for post processing and plug in point for subclasses
                    if (store) {
                        attributes.put(name, val);
                        attributeTypes.put(name, type);
                    }
                    break;
                case DECL_EQUALS:
                    // delegate for post processing and plug in point for subclasses
                    if (parameterProcessor.processDirective(name, val))
                        directives.put(name, val);
                    break;
                default:
                    throw new ParseException("Error reading parameter " + name + ", expected '=' or ':='");
            }
        }

        T result;
        if (parameterProcessor instanceof TypedParameterProcessor) {
            TypedParameterProcessor<T> typed = (TypedParameterProcessor<T>) parameterProcessor;
            result = typed.postProcess(attributes, directives, attributeTypes);
        } else {
            result = parameterProcessor.postProcess(attributes, directives);
        }
        return result;
    }

    public void setParameterProcessor(ParameterProcessor<T> processor) {
        this.parameterProcessor = processor;
    }

    /**
     * Joins consecutive NAME and STOP tokens, so org.osgi lexed as NAME, STOP, NAME comes back as
     * org.osgi; it returns an empty string when neither is next.
     */
    private String name(TokenStream toks) {
        StringBuilder buf = new StringBuilder();
        while (TokenType.NAME == toks.peek().getType() || TokenType.STOP == toks.peek().getType()) {
            Token tok = toks.next();
            buf.append(tok.getText());
        }
        return buf.toString();
    }

    /**
     * List must be followed by exactly '<' NAME '>' and yields a list type of that scalar, so
     * List<X> gives AttributeType(true, X); any other name is a single scalar,
     * AttributeType(false, name).
     */
    private AttributeType type(TokenStream toks) {
        AttributeType result;
        Token typeName = toks.next();
        if (NAME != typeName.getType())
            throw new IllegalArgumentException("Error reading attribute type, expecting type name");

        if ("List".equals(typeName.getText().toString())) {
            if (toks.next().getType() != LEFT_ANGLE) {
                throw new IllegalArgumentException("Error reading attribute type, expecting '<' after 'List'");
            }
            Token scalarName = toks.next();
            if (NAME != scalarName.getType()) {
                throw new IllegalArgumentException("Error reading attribute type, expecting name after '<'");
            }
            ScalarType scalarType = scalarType(scalarName.getText().toString());
            if (toks.next().getType() != RIGHT_ANGLE) {
                throw new IllegalArgumentException("Error reading attribute type, expecting '>' after attribute type");
            }

            result = new AttributeType(true, scalarType);
        } else {
            ScalarType scalarType = scalarType(typeName.getText().toString());
            result = new AttributeType(false, scalarType);
        }
        return result;
    }

    /**
     * Enum.valueOf matches the constant name exactly, case included; an unknown name becomes an
     * IllegalArgumentException that names it.
     */
    private ScalarType scalarType(String name) {
        ScalarType scalarType;
        try {
            scalarType = Enum.valueOf(ScalarType.class, name);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid scalar type: " + name);
        }
        return scalarType;
    }

    /**
     * A PAR value is returned as written. A QUOTED value loses its first and last characters, then
     * a doubled backslash becomes one and backslash-double-quote becomes a double quote; an
     * escaped single quote is left as is. Example: "x\"y" yields x"y.
     */
    private String tokenOrQuoted(TokenStream toks) {
        Token tok = toks.next();
        String val = tryPar(toks, tok);
        if (val != null)
            return val;
        // has to be quoted to get here
        if (QUOTED == tok.getType()) {
            // double Quotes and '\' escaping
            val = tok.getText().toString();
            String escapedVal = val.substring(1, val.length() - 1);
            return escapedVal.replace("\\\\", "\\").replace("\\\"", "\"");
        }
        throw new IllegalArgumentException("expected osgi token or quoted value, but found " + tok.getType()
                + "[" + tok.getText() + "]");
    }

    /**
     * Returns null unless the token is PAR and all its characters pass isToken, so a PAR starting
     * with '$' falls through to the error in tokenOrQuoted.
     */
    private String tryPar(TokenStream toks, Token tok) {
        String val = tok.getText().toString();
        if (PAR == tok.getType() && isToken(val)) {
            return val;
        }
        return null;
    }

}
