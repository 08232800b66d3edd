// Stand-in for SocialAuth Android (org.brickred.socialauth.android): the sign-in callbacks.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener
{
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
