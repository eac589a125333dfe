package com.syvevio.nimble.core.modelmaker;

import java.net.URISyntaxException;

/** Thrown when a model element cannot be made from the supplied values.
*/
public class MakerException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a URISyntaxException as the root cause.
     */
    public  MakerException (String msg, URISyntaxException rootCause)
    { super(msg, rootCause);}

}
