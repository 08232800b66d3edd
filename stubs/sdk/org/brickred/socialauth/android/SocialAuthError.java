// Stand-in for SocialAuth Android (org.brickred.socialauth.android): why a sign-in or call failed.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception
{
    public SocialAuthError(String message)
    {
        super(message);
    }
}
