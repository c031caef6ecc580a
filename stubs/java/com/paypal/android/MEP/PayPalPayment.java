/*
 * Each setter only stores its argument in the matching public field, unchecked.
 */
package com.paypal.android.MEP;

import java.io.Serializable;

/** Stand-in for PayPal MPL's payment description: holds what billing.IGBKernel sets. */
public class PayPalPayment implements Serializable {
	public int amount;
	public int shipping;
	public String currency;
	public String recipient;
	public String itemDescription;
	public String merchantName;

	public void setAmount(int amount) { this.amount = amount; }
	public void setShipping(int shipping) { this.shipping = shipping; }
	public void setCurrency(String currency) { this.currency = currency; }
	public void setRecipient(String recipient) { this.recipient = recipient; }
	public void setItemDescription(String itemDescription) { this.itemDescription = itemDescription; }
	public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
}
