/*
 * Plain public-field holder for a payee's identifiers and name, filled and read by other code.
 */
package com.belretec.common.data.models;

public class PayeeDetails {
    public String vpaType;
    public String virtualAddress;
    public String accountNo;
    public String ifsc;
    public String aadharNo;
    public String name;
}
