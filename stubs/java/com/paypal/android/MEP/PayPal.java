package com.paypal.android.MEP;

import android.content.Context;

/**
 * Stand-in for PayPal's Mobile Payments Library (not served by any repository): only the member
 * billing.IGBKernel calls. Nothing is contacted.
 */
public class PayPal {
	/**
	 * Empty here, unlike the real library, which sets itself up for the app id.
	 */
	public static void initWithAppID(Context context, String appId, int environment) {
	}
}
