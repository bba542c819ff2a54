/*
 * Checks that SimplePulses reads and writes its five %-separated widths, that getCopy keeps the
 * name and baud rate without sharing the widths, and how bad input is read.
 */
package zenvavel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SimplePulsesTest {

    private static SimplePulses read(String value) {
        SimplePulses p = new SimplePulses();
        // The 99 in the fifth width shows which widths parsing leaves as they were.
        p.stopPulseWidth = 99;
        p.readFromPropertyValueString(value);
        return p;
    }

    @Test
    void widthsRoundTripThroughThePropertyValueAndTheCopyIsIndependent() {
        SimplePulses p = read("10%20%30%40%50");
        p.name = "setup";
        p.baudRate = 600;
        assertEquals("10%20%30%40%50", p.toPropertyValueString());
        SimplePulses c = p.getCopy();
        c.longPulseWidth = 7;
        assertEquals("setup", c.toString());
        assertEquals(600, c.baudRate);
        assertEquals("10%20%30%40%50", p.toPropertyValueString());
        assertEquals("10%7%30%40%50", c.toPropertyValueString());
    }

    @Test
    void emptyTokensAreSkippedAndABadNumberStopsReading() {
        // The empty token is skipped, so 20 becomes the second width; the third and fourth stay 0
        // and the fifth keeps 99.
        assertEquals("10%20%0%0%99", read("10%%20").toPropertyValueString());
        assertEquals("1%2%0%0%99", read("1%2%x%4%5").toPropertyValueString());
    }
}
