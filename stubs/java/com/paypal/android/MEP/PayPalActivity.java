package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for PayPal MPL's payment screen: takes no payment and answers unpaid
 * (RESULT_CANCELED) at once.
 */
public class PayPalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
