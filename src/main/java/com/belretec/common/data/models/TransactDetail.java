/*
 * Plain public-field holder for one payment request; it keeps the amounts as strings, along with
 * flags for whether the amount and the note may be edited.
 */
package com.belretec.common.data.models;

public class TransactDetail {
    public PayeeDetails payeeDetails;
    public String amount;
    public String minAmount;
    public boolean isAmountEditable;
    public String currencyCode;
    public String transactionNote;
    public boolean isRemarkEditable;
    public String refId;
    public String refUrl;
    public String merchantCatCode;
}
