package com.evrorex.service.exceptions;

/**
 * The app's checked failure: loading, parsing or storing something went wrong.
 */
public class ABSystemException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ABSystemException()
    {
        super();
    }

    public ABSystemException(String message)
    {
        super(message);
    }

    public ABSystemException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
