/*
 * Reads a tag-length-value QR string into public string fields, one per known tag or nested tag,
 * plus the static isStaticQr flag. Each element is a two-digit tag, a two-digit decimal length and
 * that many characters of value. Tags 26, 27, 28 and 62 hold nested elements in the same format,
 * which an inner loop reads into their own fields. parseQrString walks the string element by
 * element until tag 63; isUpiQr only checks the leading header.
 */
package com.belretec.modules.scanqr;

import com.belretec.common.AppLogger;

/**
 * Parses tag-length-value encoded payment QR strings.
 */
public class UpiQrParser {

    /**
     * This flag is static, so it is shared by all instances. Each parse starts it at false, so it
     * holds the last parsed QR's tag 01.
     */
    public static boolean isStaticQr = false;
    /**
     * Each field holds the raw value of one tag or nested tag and stays null when the QR lacks it;
     * parseQrString never clears them, so reusing an instance keeps earlier values for any tag the
     * next string lacks.
     */
    public String mastercardMid;
    public String visaMid;
    public String npciMid;
    public String ifsc;
    public String accountNumber;
    public String merchantCategoryCode;
    public String merchantName;
    public String merchantCity;
    public String amount;
    public String currencyCode;
    public String countryCode;
    public String crc;
    public String postalCode;
    public String vpa;
    public String aadhaarNo;
    /**
     * Tags 26 and 27 both write their sub-tag 00 here, so when both are present the later one in
     * the string wins.
     */
    public String ridVpa;
    public String ridAadhaar;
    public String minAmount;
    public String refId;
    public String refUrl;
    public String mobileNo;
    public String loyaltyNo;
    public String consumerId;
    public String terminalId;
    public String transactionNote;

    //Standard Length of Tag and Length field
    static int tagSize = 2;
    static int lengthSize = 2;
    /**
     * Fixed at 4 when the class loads; it does not follow later changes to the non-final tagSize
     * or lengthSize.
     */
    final static int headerSize = tagSize + lengthSize;
    static String npciAid = "A000000524";
    /**
     * Static, so it holds the string from the latest parse by any instance.
     */
    static String rawQr;

    /**
     * Checks whether the string starts with the payload format indicator "000201".
     */
    public boolean isUpiQr(String qrString) {
        if (!qrString.startsWith("000201")) {
            return false;
        }
        return true;
    }

    /**
     * Parses the QR string into the fields of this object.
     *
     * @return null if the string is not in the expected format, else a summary of the parsed values
     */
    public String parseQrString(String qrString) {
        try {
            rawQr = qrString;
            isStaticQr = false;
            boolean isFinished = false;
            // The "000201" element must come first and is never stored, because each pass of the
            // loop below steps over the element at the head before reading the next one.
            if (!qrString.startsWith("000201")) {
                return null;
            } else {
                // the CRC tag (63) ends the payload
                while (!isFinished) {

                    // Each pass reads the length of the head element, drops that element, then
                    // reads the next one and makes it the new head. For "000201010211…", l is
                    // "02", so 4 + 2 = 6 characters go, and tag "01" with length "02" gives the
                    // value "11".
                    String l = qrString.substring(tagSize, headerSize);
                    // A non-digit length makes Integer.valueOf throw NumberFormatException, and a
                    // length running past the end makes substring throw; both reach the catch
                    // below, which passes them to the caller.
                    int length = Integer.valueOf(l);
                    String data = qrString.substring(headerSize + length);
                    qrString = data;
                    String tag = data.substring(0, tagSize);
                    String len = data.substring(tagSize, headerSize);
                    length = Integer.valueOf(len);
                    String value = data.substring(headerSize, headerSize + length);
                    // Tags not listed, and the group listed at the end, are stepped over without
                    // being stored.
                    switch (tag) {
                        case "01": {
                            // "11" sets static and "12" dynamic, and any other second digit leaves
                            // the flag false. A first digit other than '1' makes the whole
                            // parse return null, keeping the fields already set.
                            char firstDigit = value.charAt(0);
                            char secondDigit = value.charAt(1);
                            switch (firstDigit) {
                                case '1':
                                    switch (secondDigit) {
                                        case '1':
                                            isStaticQr = true;
                                            break;
                                        case '2':
                                            isStaticQr = false;
                                            break;
                                    }
                                    break;

                                default:
                                    return null;
                            }
                        }
                        break;
                        case "04":
                            mastercardMid = value;
                            break;
                        case "02":
                            visaMid = value;
                            break;
                        case "06":
                            npciMid = value;
                            break;
                        case "08":
                            // The first 11 characters are the IFSC and the rest is the account
                            // number, so "ABCD01234561234567890" gives "ABCD0123456" and
                            // "1234567890"; a value shorter than 11 characters throws.
                            ifsc = value.substring(0, 11);
                            accountNumber = value.substring(11);
                            break;
                        case "52":
                            merchantCategoryCode = value;
                            break;
                        case "53":
                            currencyCode = value;
                            break;
                        case "54":
                            amount = value;
                            break;
                        case "58":
                            countryCode = value;
                            break;
                        case "59":
                            merchantName = value;
                            break;
                        case "60":
                            merchantCity = value;
                            break;
                        case "26": {
                            boolean mapFinished = false;
                            String mapValue = value;
                            // Sub-elements are read while any remain, so an empty value skips the
                            // loop. The loop stops early after sub-tag 02, leaving later
                            // sub-elements unread; unknown sub-tags are ignored.
                            while (!mapFinished && !mapValue.isEmpty()) {
                                String l2 = mapValue.substring(tagSize, headerSize);
                                int length2 = Integer.valueOf(l2);
                                // data2 keeps the sub-element with its header, so value2 is cut
                                // after 4 characters; "0103a@b" gives sub-tag "01" and value2
                                // "a@b".
                                String data2 = mapValue.substring(0, headerSize + length2);
                                mapValue = mapValue.substring(headerSize + length2);
                                String tag2 = data2.substring(0, tagSize);
                                String value2 = data2.substring(headerSize, headerSize + length2);
                                switch (tag2) {
                                    case "00":
                                        ridVpa = value2;
                                        break;
                                    case "01":
                                        vpa = value2;
                                        break;
                                    case "02":
                                        minAmount = value2;
                                        mapFinished = true;
                                        break;
                                }
                            }
                        }
                        break;
                        // Same nested reading as tag 26, ending after sub-tag 02; refId and refUrl
                        // come from here.
                        case "27": {
                            boolean mapFinished = false;
                            String mapValue = value;
                            while (!mapFinished && !mapValue.isEmpty()) {
                                String l2 = mapValue.substring(tagSize, headerSize);
                                int length2 = Integer.valueOf(l2);
                                String data2 = mapValue.substring(0, headerSize + length2);
                                mapValue = mapValue.substring(headerSize + length2);
                                String tag2 = data2.substring(0, tagSize);
                                String value2 = data2.substring(headerSize, headerSize + length2);
                                switch (tag2) {
                                    case "00":
                                        ridVpa = value2;
                                        break;
                                    case "01":
                                        refId = value2;
                                        break;
                                    case "02":
                                        refUrl = value2;
                                        mapFinished = true;
                                        break;
                                }
                            }
                        }
                        break;
                        // Here the loop ends after sub-tag 01, which gives aadhaarNo.
                        case "28": {
                            boolean mapFinished = false;
                            String mapValue = value;
                            while (!mapFinished && !mapValue.isEmpty()) {
                                String l2 = mapValue.substring(tagSize, headerSize);
                                int length2 = Integer.valueOf(l2);
                                String data2 = mapValue.substring(0, headerSize + length2);
                                mapValue = mapValue.substring(headerSize + length2);
                                String tag2 = data2.substring(0, tagSize);
                                String value2 = data2.substring(headerSize, headerSize + length2);
                                switch (tag2) {
                                    case "00":
                                        ridAadhaar = value2;
                                        break;
                                    case "01":
                                        aadhaarNo = value2;
                                        mapFinished = true;
                                        break;
                                }
                            }
                        }
                        break;
                        case "61":
                            postalCode = value;
                            break;
                        // Tag 63 is the only way out of the outer loop, so anything after it is
                        // not read; a string lacking it runs out, and substring throws.
                        case "63":
                            crc = value;
                            isFinished = true;
                            break;
                        // Sub-tag 08 fills transactionNote and ends the loop; 02, 04, 06 and 07
                        // fill their own fields, and any other sub-tag is ignored.
                        case "62": {
                            boolean mapFinished = false;
                            String mapValue = value;
                            while (!mapFinished && !mapValue.isEmpty()) {
                                String l2 = mapValue.substring(tagSize, headerSize);
                                int length2 = Integer.valueOf(l2);
                                String data2 = mapValue.substring(0, headerSize + length2);
                                mapValue = mapValue.substring(headerSize + length2);
                                String tag2 = data2.substring(0, tagSize);
                                String value2 = data2.substring(headerSize, headerSize + length2);
                                switch (tag2) {
                                    case "02":
                                        mobileNo = value2;
                                        break;
                                    case "04":
                                        loyaltyNo = value2;
                                        break;
                                    case "06":
                                        consumerId = value2;
                                        break;
                                    case "07":
                                        terminalId = value2;
                                        break;
                                    case "08":
                                        transactionNote = value2;
                                        mapFinished = true;
                                        break;
                                }
                            }
                        }
                        break;
                        case "03":
                        case "05":
                        case "07":
                        case "09":
                        case "10":
                        case "11":
                        case "12":
                        case "55":
                            break;
                    }

                }

                // A null field appears as the text "null", because string concatenation turns null
                // into that word.
                String qrInfo = "\nMID_MASTERCARD==" + mastercardMid +
                        "\nMID_VISA==" + visaMid +
                        "\nMID_NPCI==" + npciMid +
                        "\nIFSC ==" + ifsc +
                        "\nACC_NUMBER==" + accountNumber +
                        "\nM_CATEGORY_CODE==" + merchantCategoryCode +
                        "\nM_NAME==" + merchantName +
                        "\nM_CITY ==" + merchantCity +
                        "\nAMOUNT==" + amount +
                        "\nCURRENCY_CODE ==" + currencyCode +
                        "\nCOUNTRY_CODE ==" + countryCode +
                        "\nPOSTAL_CODE ==" + postalCode +
                        "\nCRC==" + crc;
                qrInfo += "\n";
                qrInfo += "VPA==" + vpa +
                        "\nAADHAAR_NO==" + aadhaarNo +
                        "\nRID_VPA==" + ridVpa +
                        "\nRID_AADHAAR==" + ridAadhaar +
                        "\nMAM==" + minAmount +
                        "\nTREFID==" + refId +
                        "\nURL==" + refUrl +
                        "\nMOBILE_NO==" + mobileNo +
                        "\nLOYALTY_NO==" + loyaltyNo +
                        "\nCONSUMER_ID==" + consumerId +
                        "\nTERMINAL_ID==" + terminalId +
                        "\n" + transactionNote;
                // The summary, logged and returned, covers all 25 string fields but not
                // isStaticQr.
                AppLogger.log("RESULT::=>", qrInfo);
                return qrInfo;
            }
        } catch (Exception e) {
            // Rethrowing passes any exception on unchanged, so callers such as
            // QRScanActivity.buildUpiPaymentIntent handle it themselves.
            throw e;
        }
    }


}
