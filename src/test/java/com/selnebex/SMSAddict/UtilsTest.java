package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Pins formatToLetterSuffix. Values below 1000 are shown as they are. Larger values get K, M or B
 * with one decimal that is cut off, not rounded, and a ".0" is dropped.
 */
public class UtilsTest {

    @Test
    public void formatToLetterSuffixShortensWithOneTruncatedDecimal() {
        assertEquals("999", Utils.formatToLetterSuffix(999));
        assertEquals("1K", Utils.formatToLetterSuffix(1000));
        assertEquals("1.2K", Utils.formatToLetterSuffix(1200));
        assertEquals("2.3K", Utils.formatToLetterSuffix(2300));
        // 1999 gives "1.9K" and not "2K", because the decimal is truncated.
        assertEquals("1.9K", Utils.formatToLetterSuffix(1999));
        assertEquals("999.9K", Utils.formatToLetterSuffix(999999));
        assertEquals("1.5M", Utils.formatToLetterSuffix(1500000));
        assertEquals("2B", Utils.formatToLetterSuffix(2000000000L));
    }
}
