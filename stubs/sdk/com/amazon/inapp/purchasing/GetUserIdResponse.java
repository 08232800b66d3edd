// Stand-in for the Amazon In-App Purchasing SDK: a user id answer (the stand-in sends none).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
}
