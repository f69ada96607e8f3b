/*
 * Parses one server reply from a channel inside the constructor. An 8-byte header holds a
 * big-endian code and body length. A non-zero length is followed by an attribute count, 8-byte
 * attribute descriptors, the attribute bodies and a trailing value string. A stream that ends
 * early, or a count or length larger than the bytes left, raises IOException.
 */
package cn.gardario.oraleval.sdk;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class Response {
	private static final String TAG = "Server Response";

	public int Code;
	public String Value;
	
	List<Attribute> _attrs = new ArrayList<Attribute>();
	
	public Attribute[] getAttributes() {
		return _attrs.toArray(new Attribute[]{});
	}
	
	public Response(ReadableByteChannel s) throws IOException {
		byte[] buf = new byte[8];
		int read;
		ByteBuffer bb = ByteBuffer.wrap(buf);
		read = 0;
		// A channel read can return fewer bytes than requested, so the loop repeats until all 8
		// header bytes are in.
		do {
			int n = s.read(bb);
			if (n < 0)
				throw new IOException("connection closed while reading response");
			read += n;
		} while (read < 8);
		
		Code = Tools.IntfromByte(buf, 0);
		int totalLen = Tools.IntfromByte(buf, 4);
		// With a zero length no attributes are read and Value stays null.
		if (totalLen != 0) {
			if (totalLen < 4)
				throw new IOException("invalid response length:" + totalLen);
			bb = ByteBuffer.wrap(new byte[totalLen]);
			read = 0;
			Log.i(TAG, "to read " + totalLen + " bytes for result");
			do {
				int n = s.read(bb);
				if (n < 0)
					throw new IOException("connection closed while reading response");
				read += n;
			} while (read < totalLen);
			bb.rewind();
			int attrNum = Tools.ReadInt(bb);
			// totalLen now counts the bytes not yet consumed; whatever is left after descriptors
			// and bodies becomes Value.
			totalLen -= 4;
			if (attrNum < 0 || attrNum > bb.remaining() / 8)
				throw new IOException("invalid attribute count:" + attrNum);
			_attrs = new ArrayList<Attribute>(attrNum);
			
			for (int i = 0; i < attrNum; i++) {
				int code = bb.get();
				bb.get();
				bb.get();
				bb.get();
				int len = Tools.ReadInt(bb);
				totalLen -= 8;
				if (len < 0 || len > bb.remaining())
					throw new IOException("invalid attribute length:" + len);
				Attribute attr = new Attribute(len);
				attr.Code = code;
				_attrs.add(attr);
			}
			
			for (Attribute a : _attrs) {
				if (a.getBodyLength() > bb.remaining())
					throw new IOException("invalid attribute length:" + a.getBodyLength());
				byte[] b = new byte[a.getBodyLength()];
				bb.get(b, 0, a.getBodyLength());
				totalLen -= a.getBodyLength();
				
				for (int i=0; i<a.getBodyLength(); i++)
					b[i] ^= '@';
				a.Value = new String(b);
				
			}
			
			if (totalLen > 0) {
				byte[] b = new byte[totalLen];
				bb.get(b, 0, totalLen);
				// Bytes are XORed with 1 up to the first 0 or 1 byte; bytes from there on go into
				// Value unchanged.
				for (int i=0; i<totalLen; i++) {
					if (b[i] == 0 || b[i] == 1)
						break;
					b[i] ^= 1;
				}
				Value = new String(b);
			}
			
		}
	}
}
