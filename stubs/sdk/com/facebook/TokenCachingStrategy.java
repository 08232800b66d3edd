// Stand-in for the Facebook SDK 3 (com.facebook): the token cache type; the stand-in caches nothing.
package com.facebook;

public abstract class TokenCachingStrategy
{
}
