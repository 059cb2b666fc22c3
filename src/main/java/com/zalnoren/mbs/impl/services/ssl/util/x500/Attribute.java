package com.zalnoren.mbs.impl.services.ssl.util.x500;

/**
 * One attribute type and value pair of an X.500 name.
 */
public class Attribute {

	private String key;
	private String value;

	public Attribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * @return the attribute type, a keyword such as CN or a dotted OID.
	 */
	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
