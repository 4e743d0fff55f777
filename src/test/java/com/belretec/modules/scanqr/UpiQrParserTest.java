/*
 * Checks that UpiQrParser reads a tag-length-value QR string into its public fields and a text
 * summary, and that input of the wrong form gives null. Both tests build input with the tlv and qr
 * helpers from QRScanActivityTest. isStaticQr is static, so its value carries over between parsers
 * and tests, and the second test sets it itself before checking it.
 */
package com.belretec.modules.scanqr;

import static com.belretec.modules.scanqr.QRScanActivityTest.qr;
import static com.belretec.modules.scanqr.QRScanActivityTest.tlv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpiQrParserTest {

    @Test
    public void parsesFieldsAndNestedTemplates() {
        UpiQrParser parser = new UpiQrParser();
        // Inside tag 26, sub-tag 01 appears twice, and the asserts below expect the first value,
        // shop@bank, to be kept. The tag 59 placed after the CRC tag 63 must likewise leave
        // merchantName as Shop.
        String summary = parser.parseQrString("000201" + tlv("01", "11")
                + tlv("26", tlv("00", "A000000524") + tlv("01", "shop@bank") + tlv("02", "5") + tlv("01", "late@bank"))
                + tlv("27", tlv("00", "RID27") + tlv("01", "REF1") + tlv("02", "https://x.in"))
                + tlv("08", "ABCD0123456" + "998877") + tlv("52", "5411") + tlv("53", "356") + tlv("54", "10.50")
                + tlv("59", "Shop") + tlv("62", tlv("02", "9876543210") + tlv("08", "Note"))
                + tlv("63", "1A2B") + tlv("59", "After"));

        // The tag 01 value 11 is what sets this flag.
        assertTrue(UpiQrParser.isStaticQr);
        assertEquals("shop@bank", parser.vpa);
        assertEquals("5", parser.minAmount);
        assertEquals("RID27", parser.ridVpa);
        assertEquals("REF1", parser.refId);
        assertEquals("https://x.in", parser.refUrl);
        // The 17-character tag 08 value splits after 11 characters: ABCD0123456 is the IFSC and
        // 998877 the account number.
        assertEquals("ABCD0123456", parser.ifsc);
        assertEquals("998877", parser.accountNumber);
        assertEquals("10.50", parser.amount);
        assertEquals("Shop", parser.merchantName);
        assertEquals("9876543210", parser.mobileNo);
        assertEquals("Note", parser.transactionNote);
        assertEquals("1A2B", parser.crc);
        assertTrue(summary.contains("\nM_NAME==Shop\n") && summary.contains("VPA==shop@bank\n") && summary.endsWith("\nNote"));

        assertTrue(parser.isUpiQr("000201"));
        assertFalse(parser.isUpiQr("upi://pay"));
    }

    @Test
    public void badFormatGivesNull() {
        assertNull(new UpiQrParser().parseQrString("upi://pay?pa=a@b"));
        // qr() holds tag 01 with 12, and the value 21 gives null.
        assertNull(new UpiQrParser().parseQrString(qr().replace(tlv("01", "12"), tlv("01", "21"))));
        // This is set true first so that the check below shows that parsing qr(), whose tag 01 is
        // 12, clears it.
        UpiQrParser.isStaticQr = true;
        new UpiQrParser().parseQrString(qr());
        assertFalse(UpiQrParser.isStaticQr);
    }
}
