// Stand-in for the Facebook SDK 3 (com.facebook): the answer to a stand-in request.
package com.facebook;

public class Response
{
    private final Exception mError;

    Response(Exception error)
    {
        mError = error;
    }

    /** Null when the request succeeded. */
    public Exception getError()
    {
        return mError;
    }
}
