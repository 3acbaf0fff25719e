package com.evrorex.service.exceptions;

/**
 * A failure to reach the server or read its reply, catchable apart from other system failures.
 */
public class ABIOException extends ABSystemException
{
    private static final long serialVersionUID = 1L;

    public ABIOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
