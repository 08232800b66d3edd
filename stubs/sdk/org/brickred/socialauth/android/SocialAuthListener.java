// Stand-in for SocialAuth Android (org.brickred.socialauth.android): the callbacks of a provider call.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T>
{
    void onExecute(T result);

    void onError(SocialAuthError error);
}
