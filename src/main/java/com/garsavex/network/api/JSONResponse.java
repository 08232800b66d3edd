/*
 * Base for API responses whose body is JSON text. It turns an HTTP body stream into a string and
 * reports success from an integer flag that subclasses fill in.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public abstract class JSONResponse extends APIResponse 
{

    /**
     * Only the value 1 counts as success in isSuccessful, so the default 0 and any other value,
     * such as 2, read as failure.
     */
    protected int mSuccess = 0;

    protected JSONResponse(Request<? extends APIResponse> request,
            HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    /**
     * Reads line by line and appends "\n" after each line, so input a CRLF b returns "a\nb\n". On
     * an IOException the text read so far is returned, and the stream is closed in every case.
     */
    protected String convertStreamToString(InputStream is) 
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try 
        {
            while ((line = reader.readLine()) != null) 
            {
                sb.append(line + "\n");
            }
        } catch (IOException e) 
        {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) 
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * @return whether the response reported success
     */
    public boolean isSuccessful() {
        return mSuccess == 1;
    }



}
