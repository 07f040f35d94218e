/*
 * Encodes a mesh data command as address, sequence and value, choosing a 6-byte form when the
 * value fits in a 16-bit signed short and an 8-byte form otherwise. The request and response
 * command codes are fixed.
 */
package com.tuya.sdk.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MeshDataPacket extends BaseMeshPacket {
   public static final int SHORT_LENGTH = 6;
   public static final int LONG_LENGTH = 8;
   public static final int COMMAND_REQUEST = 0x803D;
   public static final int COMMAND_RESPONSE = 0x803E;
   public byte addressBytes[];
   public int value;
   public int sequence;

   public MeshDataPacket(String id, byte addressBytes[], int value, int sequence, MeshCommand.CommandType commandType, MeshNodeBean meshNodeBean) {
      super(id, commandType, meshNodeBean);
      this.addressBytes = addressBytes;
      this.value = value;
      this.sequence = sequence;
   }

   public MeshDataPacket() {
   }

   @Override
   public byte[] encode() {
      byte seqByte[] = IntByteConverter.toBytes(sequence);

      // Outside the short range the value takes four bytes: each 16-bit half is written low byte
      // first, high half first. Example: 40000 is 0x00009C40, so the value bytes become 00 00 40
      // 9C.
      if (value < Short.MIN_VALUE || value > Short.MAX_VALUE){
         ByteBuffer buffer = ByteBuffer.allocate(LONG_LENGTH).order(ByteOrder.LITTLE_ENDIAN);

         // Address and sequence bytes are written index 1 before index 0; only the first two bytes
         // of each are used.
         buffer.put(addressBytes[1]);
         buffer.put(addressBytes[0]);

         buffer.put(seqByte[1]);
         buffer.put(seqByte[0]);

         byte valueByte[] = new byte[(Integer.SIZE / Byte.SIZE)];
         valueByte[0] = (byte) ((value >> 24) & 0xFF);
         valueByte[1] = (byte) ((value >> 16) & 0xFF);
         valueByte[2] = (byte) ((value >> 8) & 0xFF);
         valueByte[3] = (byte) (value & 0xFF);
         buffer.put(valueByte[1]);
         buffer.put(valueByte[0]);
         buffer.put(valueByte[3]);
         buffer.put(valueByte[2]);
         return buffer.array();
      }

      ByteBuffer buffer = ByteBuffer.allocate(SHORT_LENGTH).order(ByteOrder.LITTLE_ENDIAN);

      buffer.put(addressBytes[1]);
      buffer.put(addressBytes[0]);

      buffer.put(seqByte[1]);
      buffer.put(seqByte[0]);

      // Written low byte first because the buffer is little-endian.
      buffer.putShort((short) value);

      return buffer.array();
   }

   @Override
   public int getRequestCommand() {
      return COMMAND_REQUEST;
   }

   @Override
   public int getResponseCommand() {
      return COMMAND_RESPONSE;
   }

}
