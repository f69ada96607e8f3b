/*
 * Holds a request code, an attribute set and a body, and ToBytes serializes them into the binary
 * frame sent to the server. The constructor copies the body bytes and the set itself.
 * getAttributes and setAttrubites clone each attribute, so later changes to those attributes do
 * not reach the request.
 */
package cn.gardario.oraleval.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Request {
	public static final int START = 1;
	public static final int STOP = 16;
	public static final int RESUME = 17;
	public static final int CANCEL = 18;
	public static final int GET_RESULT = 19;
	
	public int Code;
	
	byte[] _body;
	Set<Attribute> _attrs;
	
	public Request(int reqCode, Set<Attribute> attrs) {
		this(reqCode, attrs, new byte[]{}, 0, 0);
	}
	
	public Request(int reqCode, Set<Attribute> attrs, byte[] body,
			int offset, int len) {
		Code = reqCode; 		
		_body = new byte[len];
		System.arraycopy(body, offset, _body, 0, len);
		_attrs = new HashSet<Attribute>(attrs);
	}
	
	public Set<Attribute> getAttributes() {
		Set<Attribute> dump = new HashSet<Attribute>(_attrs.size());
		for (Attribute a : _attrs)
			dump.add((Attribute) a.clone());
		return dump;
	}
	
	public void setAttrubites(Set<Attribute> attrs) {
		_attrs.clear();
		for (Attribute a : attrs)
			_attrs.add((Attribute) a.clone());
	}
	
	/**
	 * Layout: 'M','@',2,1,code,1,0,0, then a big-endian totalLen and attribute count, then an
	 * 8-byte descriptor per attribute (code, three zero bytes, body length), then the attribute
	 * bodies, the body and '!','@'. totalLen counts everything after its own field. With no
	 * attributes and a 10-byte body it is 10+4+2 = 16, in a 28-byte frame.
	 */
	public byte[] ToBytes() {
		byte[] bs = null;
		
		try {
			ByteArrayOutputStream ms = new ByteArrayOutputStream(1500);
			ms.write('M'); ms.write('@');
			ms.write(2); ms.write(1); ms.write(Code);
			ms.write(1); ms.write(0); ms.write(0);
			
			int totalLen = _body.length;
			
			List<byte[]> attrBytes = new ArrayList<byte[]>(_attrs.size());
			// Codes and bodies are collected in one pass, so descriptors and bodies follow the
			// same set iteration order.
			byte[] codes = new byte[_attrs.size()];
			int idx = 0;
			totalLen += 4;
			for (Attribute a : _attrs) {
				totalLen += 8;
				byte[] body = a.getBody();
				attrBytes.add(body);
				codes[idx] = (byte) a.Code;
				
				totalLen += body.length;
				idx++;
			}
			
			totalLen += 2; //for "!@"
			
			Tools.WriteInt(totalLen, ms);
			Tools.WriteInt(_attrs.size(), ms);
			
			for (int i = 0; i < attrBytes.size(); i++) {
				byte[] body = attrBytes.get(i);
				ms.write(codes[i]);
				ms.write(0);
				ms.write(0);
				ms.write(0);
				Tools.WriteInt(body.length, ms);
			}
			
			
			for (byte[] body : attrBytes) {
				ms.write(body, 0, body.length);
			}
			
			ms.write(_body, 0, _body.length);
			
			ms.write('!');
			ms.write('@');
			
			ms.flush();
			
			bs = ms.toByteArray();
			
		} catch (IOException e) {
			//nothing to do
		}
		
		return bs;
	}
}
