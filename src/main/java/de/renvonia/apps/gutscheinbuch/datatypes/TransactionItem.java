/*
 * An immutable record of one account transaction: seven values are set once in the constructor and
 * read back through getters, with no setters and no logic.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

/**
 * One entry of the user's serial numbers, action codes and deposits.
 */
public class TransactionItem {

	private final String title;
	private final String validDate;
	private final boolean couponMaxDownloadUnlimited;
	private final String transactionDate;
	private final int voucherType;
	private final String transaction;
	private final double depositAmount;

	/**
	 * validTo is stored as validDate and type as voucherType; every value is kept exactly as
	 * passed, with no parsing of the date strings and no null checks.
	 */
	public TransactionItem(String title, String validTo, boolean couponMaxDownloadUnlimited, String transactionDate, int type,
			String transaction, double depositAmount) {
		this.title = title;
		this.validDate = validTo;
		this.couponMaxDownloadUnlimited = couponMaxDownloadUnlimited;
		this.transactionDate = transactionDate;
		this.voucherType = type;
		this.transaction = transaction;
		this.depositAmount = depositAmount;
	}

	public String getTitle() {
		return title;
	}

	public String getValidDate() {
		return validDate;
	}

	public boolean isCouponMaxDownloadUnlimited() {
		return couponMaxDownloadUnlimited;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public int getVoucherType() {
		return voucherType;
	}

	public String getTransaction() {
		return transaction;
	}

	public double getDepositAmount() {
		return depositAmount;
	}
}
