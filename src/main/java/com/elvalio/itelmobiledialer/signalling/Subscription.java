/*
 * Value holder for one queued subscription. The SubscriptionThread argument is taken but not
 * stored.
 */
package com.elvalio.itelmobiledialer.signalling;

/**
 * One pending presence subscription: type 0 subscribes the numbers in content ("*" for all that
 * are subscribed already), type 1 drops the one number in content.
 */
final class Subscription
{
    final int type;
    final String content;

    Subscription(SubscriptionThread paramSubscriptionThread, int paramInt, String paramString)
    {
        this.type = paramInt;
        this.content = paramString;
    }
}
