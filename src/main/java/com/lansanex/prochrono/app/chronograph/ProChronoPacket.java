/*
 * Encodes and decodes the chronograph's ASCII frames: a ':' marker, four two-digit hex fields
 * (data length in hex characters, string, shot, type), hex data, then a two-digit checksum.
 * Readers call rangeOfFirstAvailablePacketInString to see whether a whole frame is buffered, then
 * packetFromString to parse it. stringToTransmit builds the same layout without the marker.
 */
package com.lansanex.prochrono.app.chronograph;

import android.util.Log;

public class ProChronoPacket {
  public static final int MARKER = 0x3A;

  public static final int SEND_VELOCITY = 1;
  public static final int SEND_CURRENT_VELOCITY = 3;
  public static final int GOTO_NEXT_VELOCITY = 4;
  public static final int GOTO_NEXT_STRING = 5;
  public static final int DELETE_CURRENT_VELOCITY = 6;
  public static final int DELETE_CURRENT_STRING = 7;

  public static final int CURRENT_VELOCITY_DATA = 12;
  public static final int RESEND_LAST_PACKET = 13;
  public static final int ACK = 15;


  public static class Range {
    public int index;
    public int size;
  }

  public int type;
  public int string;
  public int shot;
  public String data;

  public static ProChronoPacket packetFromString(String buffer) {
    ProChronoPacket packet = new ProChronoPacket();

    // The length field counts hex characters, so halving gives bytes; an odd count rounds down.
    int dataLength = integerFromString(buffer.substring(1, 3)) / 2;
    int string = integerFromString(buffer.substring(3, 5));
    int shot = integerFromString(buffer.substring(5, 7));
    int type = integerFromString(buffer.substring(7, 9));
    packet.type = type;
    packet.shot = shot;
    packet.string = string;
    packet.data = buffer.substring(9, 9 + dataLength * 2);
    int foundChecksum = integerFromString(buffer.substring(9 + dataLength * 2, 9 + dataLength * 2 + 2));
    int generatedCheckSum = packet.checksum();
    // A mismatch is only logged; the packet is still returned.
    if (generatedCheckSum != foundChecksum) {
      Log.w("CHRONO", String.format("Packet %d read with invalid checksum.", type));
    }
    return packet;
  }

  /**
   * This is the low byte of the ASCII character sum, taken from 256 and kept to one byte. For
   * "00000003" the sum is 387, the low byte is 131, and the result is 125 (0x7D); a low byte of 0
   * gives 0.
   */
  private int checksum() {
    int total = 0;
    String stringForChecksum = stringForChecksum();
    for (int i = 0; i < stringForChecksum.length(); i++) {
      total += stringForChecksum.charAt(i);
    }
    total &= 0xFF;
    return (256 - total) & 0xFF;
  }

  private String stringForChecksum() {
    // The length field is data.length(), the character count that packetFromString halves.
    return String.format("%02X%02X%02X%02X%s", data.length(), string, shot, type, data);
  }

  public static Range rangeOfFirstAvailablePacketInString(String buffer) {
    Range range = new Range();
    range.index = 0;
    range.size = 0;
    int length = buffer.length();
    // Eleven characters is the shortest frame, one with no data; the marker must already be at
    // index 0.
    if (length > 10 && buffer.charAt(0) == MARKER) {
      int dataLength = integerFromString(buffer.substring(1, 3));
      // A length field of "04" gives 1+8+4+2 = 15 characters.
      int packetLength = 1 + 2 + 2 + 2 + 2 + (dataLength / 2 * 2) + 2;
      if (length >= packetLength) {
        range.size = packetLength;
      }
    }
    return range;
  }

  private static int integerFromString(String string) {
    return Integer.parseInt(string, 16);
  }

  public String toString() {
    return String.format("Packet(type=%d,string=%d,shot=%d,data=%s)", type, string, shot, data);
  }

  /**
   * No ':' is included, so callers prepend it; string 2, shot 1, type 1 and empty data give
   * "000201017C".
   */
  public String stringToTransmit() {
    String stringForChecksum = stringForChecksum();
    String checksum = String.format("%02X", checksum());
    return stringForChecksum + checksum;
  }
}
