/*
 * Stand-in for the robotmedia Android billing library
 * (net.robotmedia.billing.helper.AbstractBillingObserver), which no registry serves.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.IBillingObserver;

public abstract class AbstractBillingObserver implements IBillingObserver {

    protected Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }
}
