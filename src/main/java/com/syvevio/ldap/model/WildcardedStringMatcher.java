/*
 * Works by mutual recursion: consumeWithMatch advances through equal characters and, on reaching a
 * wildcard, calls consumeWithWildcard, which skips repeated wildcards and tries every later value
 * position holding the next literal pattern character, backtracking to the next position when an
 * attempt fails.
 */
package com.syvevio.ldap.model;

import java.io.Serializable;

// Matches strings against patterns in which SimpleTerm.WILDCARD stands for
// any run of characters.
public class WildcardedStringMatcher implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String filter;

    public WildcardedStringMatcher(String filter)
    {
        // A null or blank filter becomes a lone WILDCARD, which matches every string; otherwise *
        // is converted, so the one-argument matches accepts * patterns while the two-argument form
        // expects WILDCARD already.
        if ((filter == null) || (filter.trim().length() == 0))
        {
            this.filter = SimpleTerm.WILDCARD_STRING;
        }
        else
        {
            this.filter = filter.trim().replace("*", SimpleTerm.WILDCARD_STRING);
        }
    }

    public boolean matches(String testStr)
    {
        return matches(filter, testStr);
    }

    private int readToEndOfRepeatedWildcards(char[] pattern, int patLength, int patPos)
    {
        while ((patPos < patLength) && pattern[patPos] == SimpleTerm.WILDCARD)
        {
            patPos++;
        }

        return patPos;
    }

    private boolean consumeWithWildcard(char[] pattern, int patLength, int patPos,
            char[] valChars, int valLength, int valPos)
    {
        patPos = readToEndOfRepeatedWildcards(pattern, patLength, patPos);
        // A trailing wildcard accepts whatever remains of the value, even nothing.
        if (patPos == patLength)
        {
            return true;
        }

        // Example: pattern a, WILDCARD, c against abcc tries position 2, fails because a c is left
        // over, then succeeds at position 3.
        while (valPos < valLength)
        {
            if (pattern[patPos] == valChars[valPos])
            {
                if (consumeWithMatch(pattern, patLength, patPos, valChars, valLength, valPos))
                {
                    return true;
                }
            }
            valPos++;
        }

        return false;
    }

    public boolean consumeWithMatch(char[] pattern, int patLength, int patPos,
            char[] valChars, int valLength, int valPos)
    {
        while ((patPos < patLength) && (valPos < valLength) && (pattern[patPos] == valChars[valPos]))
        {
            patPos++;
            valPos++;
        }

        // Pattern exhausted: a match only if the value is exhausted too.
        if (patPos == patLength)
        {
            return valPos == valLength;
        }

        if (pattern[patPos] != SimpleTerm.WILDCARD)
        {
            return false;
        }

        return consumeWithWildcard(pattern, patLength, patPos, valChars, valLength, valPos);
    }

    public boolean matches(String pattern, String testStr)
    {

        return consumeWithMatch(pattern.toCharArray(), pattern.toCharArray().length, 0,
                testStr.toCharArray(), testStr.toCharArray().length, 0);
    }
}
