// Stand-in for the Facebook SDK 3 (com.facebook): how a sign-in would be shown; the stand-in shows none.
package com.facebook;

public enum SessionLoginBehavior
{
    SUPPRESS_SSO
}
