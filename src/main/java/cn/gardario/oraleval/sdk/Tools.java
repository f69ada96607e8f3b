/*
 * Big-endian 32-bit integer helpers for the request and response frames.
 */
package cn.gardario.oraleval.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Tools {	
	public static void WriteInt(int v, OutputStream s) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so sign bits from >> have no effect;
		// 0x12345678 writes 12 34 56 78.
		s.write((0xff<<24 & v) >> 24);
		s.write((0xff<<16 & v) >> 16);
		s.write((0xff<< 8 & v) >> 8);
		s.write((0xff     & v) >> 0);
	}
	
	public static int ReadInt(InputStream stream) throws IOException {
		int ret;
		byte[] b = new byte[4];
		int n;
		ret = 0;
		// Loops because read may return fewer bytes. A stream that ends before 4 bytes causes
		// IllegalArgumentException.
		while (ret < 4 && (n = stream.read(b, ret, 4 - ret)) > 0)
			ret += n;
		
		if (ret < 4)
			throw new IllegalArgumentException(
					"stream return " + ret + " at trying read 4 bytes");
		return IntfromByte(b, 0);
	}
	
	public static int ReadInt(ByteBuffer bb) {
		byte[] b = new byte[4];
		// ByteBuffer.get throws BufferUnderflowException if fewer than 4 bytes remain.
		for (int i=0; i<4; i++)
			b[i] = bb.get();
		
		return IntfromByte(b, 0);
	}
	
	public static int IntfromByte(byte[] b, int offset) {
		int r;
		
		r  = (b[offset + 0] & 0xff) << 24;
		r |= (b[offset + 1] & 0xff) << 16;
		r |= (b[offset + 2] & 0xff) << 8;
		r |= (b[offset + 3] & 0xff) << 0;
		
		return r;
	}
}
