// Stand-in for the Amazon In-App Purchasing SDK: a purchase updates answer (the stand-in sends none).
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse
{
}
