/*
 * Converts bytes to uppercase hexadecimal text, two characters per byte, and parses such text back
 * to bytes.
 */
package com.selvezo.common.util;

/**
 * Converts hex values to strings.
 */
public final class Hex {

  private Hex() {}

  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  public static String toHexString(byte[] byteValue) {
    return toHexString(byteValue, 0, byteValue.length);
  }

  public static String toHexString(byte[] byteArray, int offset, int length) {
    if (byteArray == null) {
      return null;
    }
    // Rejects ranges starting before 0 or running past the array end.
    if (offset < 0 || offset + length > byteArray.length) {
      throw new IllegalArgumentException("Invalid offset or length.");
    }
    StringBuilder builder = new StringBuilder();
    for (int p = offset, q = offset + length; p < q; ++p) {
      // Masking before shifting keeps the sign out: byte -85 (0xAB) gives hi 10 and lo 11, written
      // "AB".
      int hi = (byteArray[p] & 0xF0) >> 4;
      int lo = byteArray[p] & 0xF;
      builder.append(HEX_CHARS[hi]).append(HEX_CHARS[lo]);
    }
    return builder.toString();
  }

  public static byte[] toByteArray(String hex) {
    int hexLen = hex.length();
    if (hexLen % 2 != 0) {
      throw new NumberFormatException("Invalid Hex String");
    }
    int byteLen = hexLen / 2;
    byte[] byteArray = new byte[byteLen];
    for (int i = 0; i < byteLen; i++) {
      // Each pair is parsed in base 16 and narrowed, so "FF" gives 255, stored as byte -1; non-hex
      // pairs throw NumberFormatException.
      byteArray[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * (i + 1)), 16);
    }
    return byteArray;
  }
}
