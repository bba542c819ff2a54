/*
 * Holds one named set of pulse widths plus a baud rate, and converts the five widths to and from a
 * single '%'-separated text value suitable for a properties file. The name is the text shown by
 * toString, and getCopy produces an independent object with every field duplicated.
 */
package zenvavel.generator;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.logging.Level;

import zenvavel.Zenvavel;

/**
 * This class is simple container class holding pulse setup values to transmit data
 */
public class SimplePulses implements Serializable {

  public String name="";
  public int pilotTonePulseWidth = 0;
  public int longPulseWidth = 0;
  public int shortPulseWidth = 0;
  public int syncPulseWidth = 0;
  public int stopPulseWidth = 0;  
  /**
   * Unlike the five widths, this field is not part of the text made by toPropertyValueString, so
   * it must be kept some other way.
   */
  public int baudRate;

  public SimplePulses() {
  }

  @Override
  public String toString() {
    return name;
  }
  
  /**
   * Create copy of this object (with the same values for fields)
   * @return copy of this object
   */
  public SimplePulses getCopy() {
    // Copies all seven fields, the name included, so changing the copy's fields leaves this object
    // untouched.
    SimplePulses c = new SimplePulses();
    c.pilotTonePulseWidth = pilotTonePulseWidth;
    c.longPulseWidth = longPulseWidth;
    c.shortPulseWidth = shortPulseWidth;
    c.syncPulseWidth = syncPulseWidth;
    c.stopPulseWidth = stopPulseWidth;
    c.baudRate = baudRate;
    c.name = name;
    return c;
  }

  /**
   * Create properties-compatible string value that contains pulse values 
   * @return properties-compatible string value with pulse setup
   */
  public String toPropertyValueString() {
    // Writes the widths in a fixed order: pilot tone, long, short, sync, stop. For example, widths
    // 10, 20, 30, 40, 50 become "10%20%30%40%50". Neither name nor baudRate is written.
    StringBuilder sb = new StringBuilder();
    sb.append(pilotTonePulseWidth);
    sb.append('%');
    sb.append(longPulseWidth);
    sb.append('%');
    sb.append(shortPulseWidth);
    sb.append('%');
    sb.append(syncPulseWidth);
    sb.append('%');
    sb.append(stopPulseWidth);
    return sb.toString();
  }

  /**
   * reads string properties-compatible value with pulse setup
   * @param propertyValue properties-compatible string value with pulse setup
   */
  public void readFromPropertyValueString(String propertyValue) {
    // StringTokenizer skips empty tokens, so "10%%20" yields two values and not three. Fields with
    // no token left keep their current values. If a token is not a number, the fields read before
    // it stay updated, the later ones are untouched, and the error is only logged, never thrown.
    StringTokenizer tk = new StringTokenizer(propertyValue, "%");
    try {
      if (tk.hasMoreTokens()) {
        pilotTonePulseWidth = Integer.parseInt(tk.nextToken());
      }
      if (tk.hasMoreTokens()) {
        longPulseWidth = Integer.parseInt(tk.nextToken());
      }
      if (tk.hasMoreTokens()) {
        shortPulseWidth = Integer.parseInt(tk.nextToken());
      }
      if (tk.hasMoreTokens()) {
        syncPulseWidth = Integer.parseInt(tk.nextToken());
      }
      if (tk.hasMoreTokens()) {
        stopPulseWidth = Integer.parseInt(tk.nextToken());
      }
    } catch (NumberFormatException e) {
      Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
    }
  }
  
}
