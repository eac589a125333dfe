package com.syvevio.types.criteria;

/**
 * Utility methods to split a string into category and name-components
 */
class NameUtil
{
    /**
     * breaks up a category/name combination
     * @return array with 2 elements, category (null if not specified) and the remaining portion, which can be further parsed 
     */
    static String[] splitCategoryName(String nameStr) {
        String[] cn = new String[2];
        // Splits at the first slash only, so "a/b/c" gives category "a" and name "b/c".
        int slash = nameStr.indexOf('/');
        if (slash == -1) {
            cn[0] = null;
            cn[1] = nameStr;
        } else {
            cn[0] = nameStr.substring(0, slash);
            cn[1] = nameStr.substring(slash + 1, nameStr.length());
        }
        return cn;
    }
}
