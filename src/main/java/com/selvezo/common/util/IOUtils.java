/*
 * Stream and byte helpers: null-tolerant closing that logs instead of throwing, whole-stream
 * copying, bounded reading, UTF-8 conversions and big-endian unsigned short decoding.
 */
package com.selvezo.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

public class IOUtils {
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      Logger.e(e);
    }
  }

  public static void closeQuietly(Socket socket) {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      Logger.e(e);
    }
  }

  public static void closeQuietly(ServerSocket socket) {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      Logger.e(e);
    }
  }

  /**
   * Reads to end of stream; the caller still owns input and must close it.
   */
  public static byte[] toByteArray(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    copy(input, output);
    output.close();
    return output.toByteArray();
  }

  public static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[1024 * 2];
    int n = 0;
    // Stops only when read returns -1; a read of 0 bytes just loops again.
    while ((n = input.read(buffer)) >= 0) {
      output.write(buffer, 0, n);
    }
  }

  public static int readFully(InputStream input, byte[] buffer) throws IOException {
    return readFully(input, buffer, 0, buffer.length);
  }

  /**
   * Reads one byte at a time until length bytes or end of stream and returns the count, which is
   * below length only at end of stream; offset plus length must fit the buffer.
   */
  public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws
      IOException {
    int i = 0;
    while (i < length) {
      int b = input.read();
      if (b == -1) {
        break;
      }
      buffer[i + offset] = (byte) b;
      i++;
    }
    return i;
  }

  public static String toStringQuietly(byte[] data) {
    try {
      return new String(data, Common.UTF_8);
    } catch (UnsupportedEncodingException e) {
      Logger.e(e);
    }
    return null;
  }

  /**
   * Falls back to an empty array, never null, whereas toStringQuietly falls back to null.
   */
  public static byte[] toByteArrayQuietly(String string) {
    try {
      return string.getBytes(Common.UTF_8);
    } catch (UnsupportedEncodingException e) {
      Logger.e(e);
    }
    return new byte[0];
  }

  /**
   * Big-endian: bytes 0x01, 0x02 give 258; masking with 0xff keeps negative bytes positive, so
   * 0xFF, 0xFF gives 65535.
   */
  public static int readUnsignedShort(byte[] data, int offset) {
    return ((0xff & data[offset]) << 8) + (0xff & data[offset + 1]);
  }

}
