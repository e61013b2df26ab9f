/*
 * Helpers for amount, hex and card-number strings. Amounts become zero-padded digit strings in
 * cents, hex pairs become bytes, and card numbers are masked.
 */
package com.landicorp.android.mpos.reader.amount;

import com.landicorp.mpos.util.ByteUtils;

public final class AmountUtil
{
  private static final String TAG = "AmountUtil";

  // Converts an amount such as "12.3" to 6 BCD bytes of cents
  private static byte[] toBcdAmount(String amount)
  {
    // A null or empty amount yields null.
    if ((amount != null) && (!"".equals(amount)))
    {
      String[] parts = amount.split("\\.");
      String digits;
      if (parts.length < 2)
      {
        // With no fractional part, "12." splits to ["12"] and becomes "1200".
        digits = amount.replace(".", "") + "00";
      }
      else
      {
        if (parts[1].length() == 1)
          parts[1] += "0";
        else if (parts[1].length() > 2)
          parts[1] = parts[1].substring(0, 2);
        digits = parts[0] + parts[1];
      }
      int length = digits.length();
      for (int i = 0; i < 12 - length; i++)
        digits = "0" + digits;
      return ByteUtils.hexString2ByteArray(digits);
    }
    return null;
  }

  private static byte[] hexStringToBytes(String hex)
  {
    char[] chars = hex.toCharArray();
    byte[] bytes = new byte[hex.length() / 2];
    int i = 0;
    int k;
    for (int j = 0; i < bytes.length; j = k)
    {
      int m = j + 1;
      byte b1 = (byte)chars[j];
      k = m + 1;
      byte b2 = (byte)chars[m];
      // Each of A-F and a-f maps to a value whose low nibble is its hex digit ('A' gives 10, 'f'
      // gives 47 and so 15). Digits 0-9 already carry their value in the low nibble, so "1F"
      // becomes 0x1F. An odd last character is ignored.
      if (((b1 >= 65) && (b1 <= 70)) || ((b1 >= 97) && (b1 <= 102)))
        b1 = (byte)(-55 + b1);
      if (((b2 >= 65) && (b2 <= 70)) || ((b2 >= 97) && (b2 <= 102)))
        b2 = (byte)(-55 + b2);
      bytes[i] = ((byte)(0xF & b2 | 240 & b1 << 4));
      i++;
    }
    return bytes;
  }

  private static String maskCardNumber(String cardNumber)
  {
    String compact = cardNumber.replace(" ", "");
    int i = compact.length();
    // Keeps the first 6 and last 4 characters. A 16-digit number gets 6 stars, and 10 or fewer
    // characters come back unmasked.
    if (i > 10)
    {
      String head = compact.substring(0, 6);
      String tail = compact.substring(i - 4);
      String stars = "";
      for (int j = 0; j < i - 10; j++)
        stars = stars + "*";
      return head + stars + tail;
    }
    return compact;
  }

  private static String repeatString(String text, int count)
  {
    String result = "";
    // A count of zero or less returns "".
    for (int i = 0; i < count; i++)
      result = result + text;
    return result;
  }
}
