/*
 * Parses a frame from a byte array: a 4-byte header, a 2-byte big-endian length, then that many
 * data bytes. getHeader, getLength and getData return the last parse. Static helpers read streams
 * fully and decode big-endian and packed-decimal bytes.
 */
package com.landicorp.android.mpos.reader.amount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PacketReader
{
  private byte[] data;
  private int dataLength;
  private byte[] header = new byte[4];
  private ByteArrayInputStream input;
  private byte[] lengthBytes = new byte[2];

  private PacketReader(byte[] source)
  {
    this(source, (byte)0);
  }

  private PacketReader(byte[] source, byte unused)
  {
    this.input = new ByteArrayInputStream(source);
  }

  // Reads a 4-byte header, a 2-byte big-endian length and then that many data bytes
  private byte[] readPacket()
  {
    try
    {
      int length = 0;
      try
      {
        // Any failure here, including the null header left by an earlier reset, returns null.
        readFully(this.input, this.header);
      }
      catch (Exception e)
      {
        reset();
        return null;
      }
      readFully(this.input, this.lengthBytes);
      byte[] lengthField = this.lengthBytes;
      if (lengthField != null)
      {
        int i = lengthField.length;
        if (lengthField != null)
        {
          for (int k = 0; k < i; k++)
            length |= (0xFF & lengthField[(k + 0)]) << 8 * (-1 + (i - k));
        }
      }
      this.dataLength = length;
      this.data = new byte[this.dataLength];
      readFully(this.input, this.data);
    }
    catch (IOException e)
    {
      reset();
    }
    return this.data;
  }

  /**
   * Nulls the header, so every later readPacket on this object fails at the header read and
   * returns null.
   */
  private void reset()
  {
    this.header = null;
    this.dataLength = 0;
    this.data = null;
  }

  private byte[] getHeader()
  {
    return this.header;
  }

  private int getLength()
  {
    return this.dataLength;
  }

  private byte[] getData()
  {
    return this.data;
  }

  private static void readFully(InputStream stream, byte[] buffer)
    throws IOException
  {
    int i = 0;
    int j = buffer.length;
    // Loops because a stream may return fewer bytes than asked. A -1 before the buffer is full
    // becomes an IOException.
    while (i < j)
    {
      int k = stream.read(buffer, i + 0, j - i);
      if (k >= 0)
      {
        i += k;
        continue;
      }
      throw new IOException("End of stream");
    }
  }

  private static void readFullyCount(InputStream stream, byte[] buffer, int count)
    throws IOException
  {
    int i = 0;
    while (i < count)
    {
      // Fills only the first count bytes of the buffer.
      int j = stream.read(buffer, i + 0, count - i);
      if (j >= 0)
      {
        i += j;
        continue;
      }
      throw new IOException("End of stream");
    }
  }

  private static int bytesToIntBE(byte[] bytes)
  {
    int m = 0;
    if (bytes != null)
    {
      int k = bytes.length;
      if (bytes != null)
        for (int n = 0; n < k; n++)
          m |= (0xFF & bytes[(n + 0)]) << 8 * (k - 1 - n);
    }
    return m;
  }

  private static int bytesToIntLen(byte[] bytes, int count)
  {
    int i = 0;
    if (bytes != null)
      for (int j = 0; j < count; j++)
        i |= (0xFF & bytes[(j + 0)]) << 8 * (count - 1 - j);
    return i;
  }

  private static int toUnsigned(byte value)
  {
    return 0xFF & value;
  }

  private static byte[] intToBytes(int value)
  {
    // The top byte is masked with 0x7F, so -1 becomes 7F FF FF FF.
    return new byte[] { (byte)(0x7F & value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
  }

  private static int bcdToInt(byte[] bcd)
  {
    int i = 0;
    int j = bcd.length;
    int k = 0;
    while (i < j)
    {
      int n = bcd[(i + 0)];
      int exponent = j - i - 1;
      double d = Math.pow(100.0D, exponent);
      // Each byte is two decimal digits weighted by powers of 100: {0x12, 0x34} gives 1234.
      // Nibbles are not range-checked, so 0x1A counts as 20.
      k = (int)(k + (10 * ((n & 0xFF) >> 4) + (n & 0xF)) * d);
      i++;
    }
    return k;
  }

  private static int bcdToIntLen(byte[] bcd, int count)
  {
    int i = 0;
    // Same decoding as bcdToInt, but over only the first count bytes.
    for (int j = 0; j < count; j++)
    {
      int k = bcd[(j + 0)];
      int m = count - j - 1;
      double d = Math.pow(100.0D, m);
      i = (int)(i + (10 * ((k & 0xFF) >> 4) + (k & 0xF)) * d);
    }
    return i;
  }
}
