/*
 * Purchase outcomes sent to the purchase-complete handler, each tied to a fixed int that GetValue
 * returns: Success 0, Canceled 1, Failed 2.
 */
package com.wellavex.oblevel.ppsdk.google;

public enum GoogleBillingPurchaseResultCode
{
    Success                  (0),
    Canceled                 (1),
    Failed                   (2);

    private final int value;
    
    GoogleBillingPurchaseResultCode(int newValue)
    {
        value = newValue;
    }
    public int GetValue()
    {
        return value;
    }

    /**
     * Searches all constants in order; any other int, for example 3, throws instead of returning
     * null.
     */
    public static GoogleBillingPurchaseResultCode FromValue(int value)
    {
        for(GoogleBillingPurchaseResultCode ev : GoogleBillingPurchaseResultCode.values())
        {
            if(ev.GetValue() == value)
            {
                return ev;
            }
        }
        throw new IllegalArgumentException("Invalid value: " + value);
    }
}
