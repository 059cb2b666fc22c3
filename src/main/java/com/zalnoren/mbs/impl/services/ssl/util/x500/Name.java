package com.zalnoren.mbs.impl.services.ssl.util.x500;

import com.zalnoren.mbs.impl.services.ssl.util.Util;
import com.zalnoren.mbs.impl.services.ssl.util.asn.ASN;
import com.zalnoren.mbs.impl.services.ssl.util.asn.ASNObj;

import java.security.Principal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Principal representing an X.500 distinguished name, decoded from its DER encoding.
 */
public class Name implements Principal {

	/**
     * Format using the RFC 2253 and the extended keywords; attributes of any other type are left out.
     */
	public static final int STANDARD = 0;
	/**
     * Format using the RFC 2253 keywords; attributes of any other type are written as a dotted OID
     * with a hex encoded value.
     */
	public static final int RFC_2253 = 1;

	/**
     * Format using the RFC 2253 and the extended keywords; attributes of any other type are written
     * as a dotted OID with a hex encoded value.
     */
	public static final int RFC_2253_EXT = 2;

	public static final String CN = "CN";
	public static final String L = "L";
	public static final String ST = "ST";
	public static final String O = "O";
	public static final String OU = "OU";
	public static final String C = "C";
	public static final String STREET = "STREET";
	public static final String DC = "DC";
	public static final String UID = "UID";
	public static final String T = "T";
	public static final String IP = "IP";
	public static final String DNQUALIFIER = "DNQUALIFIER";
	public static final String SURNAME = "SURNAME";
	public static final String GIVENNAME = "GIVENNAME";
	public static final String GENERATION = "GENERATION";
	public static final String INITIALS = "INITIALS";
	public static final String E = "E";
	public static final String USERID = "USERID";
	public static final String SERIALNUMBER = "SERIALNUMBER";
	//attribute types usable as the short name, in increasing order of preference

	private static String[] OID_IDs_Aliases = new String[] { 
		DC, C, ST, L, STREET, O, OU, E, CN, UID};

	private static final char[] TO_BE_ESCAPED = new char[] {
		',', '+', '"', '\\', '<', '>', ';'};

	private   static Comparator NAME_ATTRIBUTES_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			int result = ((Attribute)o1).getKey().compareTo(((Attribute)o2).getKey());
			if (result == 0) {
				result = ((Attribute)o1).getValue().compareTo(((Attribute)o2).getValue());
			}
			return result;
		}
	};

	private byte[] asnEncoded;
	private Attribute[] attributes;

	private static Dictionary RFC_2253_MAPPING = new Hashtable();
	static Dictionary EXT_MAPPING;
	
	static {
		RFC_2253_MAPPING.put("commonName", CN);
		RFC_2253_MAPPING.put("localityName", L);
		RFC_2253_MAPPING.put("stateOrProvinceName", ST);
		RFC_2253_MAPPING.put("organizationName", O);
		RFC_2253_MAPPING.put("organizationalUnitName", OU);
		RFC_2253_MAPPING.put("countryName", C);
		RFC_2253_MAPPING.put("streetAddress", STREET);
		RFC_2253_MAPPING.put("domainComponent", DC);
		RFC_2253_MAPPING.put("userid", UID);
				
		EXT_MAPPING = new Hashtable();
		EXT_MAPPING.put(T, T);
		EXT_MAPPING.put(IP, IP);
		EXT_MAPPING.put(DNQUALIFIER, DNQUALIFIER);
		EXT_MAPPING.put(SURNAME, SURNAME);
		EXT_MAPPING.put(GIVENNAME, GIVENNAME);
		EXT_MAPPING.put(GENERATION, GENERATION);
		EXT_MAPPING.put(INITIALS, INITIALS);
		EXT_MAPPING.put("emailAddress", E);
		EXT_MAPPING.put(USERID, USERID);
		EXT_MAPPING.put(SERIALNUMBER, SERIALNUMBER);
		
		//fill the OID table with aditional identifiers for supported type/value attributes
		ASNObj.OID.put(T, new int[]{2, 5, 4, 12}); //Title
		ASNObj.OID.put(IP, new int[]{1, 3, 6, 1, 4, 1, 42, 2, 11, 2, 1});
		ASNObj.OID.put(DNQUALIFIER, new int[]{2, 5, 4, 46});
		ASNObj.OID.put("DNQ", new int[]{2, 5, 4, 46});
		ASNObj.OID.put(SURNAME, new int[]{2, 5, 4, 4});
		ASNObj.OID.put(GIVENNAME, new int[]{2, 5, 4, 42});
		ASNObj.OID.put(GENERATION, new int[]{2, 5, 4, 44});
		ASNObj.OID.put(INITIALS, new int[]{2, 5, 4, 43});
		ASNObj.OID.put("EMAIL", new int[]{1, 2, 840, 113549, 1, 9, 1});
		ASNObj.OID.put(USERID, new int[] { 0, 9, 2342, 19200300, 100, 1, 1});
		ASNObj.OID.put(SERIALNUMBER, new int[]{2, 5, 4, 5});
		ASNObj.OID.put("domainComponent", new int[] { 0, 9, 2342, 19200300, 100, 1, 25});
		ASNObj.OID.put("userid", new int[] { 0, 9, 2342, 19200300, 100, 1, 1});
	}

	public Name(byte[] asn) throws Exception {
		asnEncoded = asn;
		Vector v = new Vector();
		read(RFC_2253_EXT, null, v);
		attributes = new Attribute[v.size()];
		v.copyInto(attributes);
	}

	/**
	 * @return the {@link Attribute}s, containing RDN-s of the name
	 */
	public Attribute[] getAttributes() {
		return attributes;
	}
		
	public byte[] getEncoded() {
		return asnEncoded;
	}

    /**
     * Returns a formatted String representation of this name. The output format depends on the value of format,
     * which may be one of STANDARD, RFC_2253, RFC_2253_EXT. RDNs are separated by "," and the parts of a
     * multi-valued RDN by "+". If decoding fails, the part written so far is returned.
     */
	public String toString(int format) {
		StringBuffer b = new StringBuffer();
		try {
			read(format, b, null);
		} catch (Exception e) {
		}
		return b.toString();
	}

    /**
     * Returns the name of this principal
     */
	public String getName() {
		return toString(RFC_2253_EXT);
	}

	public String toString() {
		String s = null;
		int maxAliasPos = -1;
		int i1 = attributes.length;
		while (i1-- > 0) {
			String type = attributes[i1].getKey();
			int i2 = OID_IDs_Aliases.length;
			while (i2-- > 0) {
				if (type.equals(OID_IDs_Aliases[i2])) {
					if (i2 > maxAliasPos) {
						maxAliasPos = i2;
						s = attributes[i1].getValue();
					}
					break;
				}
			}
		}
		return s == null ? "Unknown" : s;
	}

	public int hashCode() {
		String canonicalForm = toCanonicalForm();
		int hash = 0;
		for (int i=0, len=canonicalForm.length(); i<len; i++) {
			hash = 31 * hash + canonicalForm.charAt(i);
		}
		return hash;
	}

	public boolean equals(Object o) {
		if (o instanceof Principal) {
			Principal other = (Principal)o;
			if (other instanceof Name) {
				return getName().equals(other.getName());
			}
			return compareDNs(getName(), other.getName());
		}
		return false;
	}

	private void read(int format, StringBuffer b, Vector attrs) throws Exception {
		// Here Name is sequence of RDN Sets, read from the last to the first
		ASNObj[] seq = ASN.decode((byte[])ASN.decode(asnEncoded)[0].value);
		int i = seq.length;
		while (i-- > 0) {
			int start = b == null ? 0 : b.length();
			if (b != null && b.length() != 0) {
				b.append(',');
			}
			readRDN((byte[])seq[i].value, format, b, attrs);
			if (b != null && b.length() == start + 1) {
				b.setLength(start); // nothing written for this RDN
			}
		}
	}

    /**
     * Decodes a single RDN and writes the formatted String to the StringBuffer,
     * or adds its attributes to the vector if no StringBuffer is given.
     */
	private static void readRDN(byte[] rdnAsn, int format, StringBuffer b, Vector attrs) throws Exception {
		ASNObj[] rdn = ASN.decode(rdnAsn);
		int i = 0;
		while (i < rdn.length) {
			int start = b == null ? 0 : b.length();
			if (b != null && i > 0) {
				b.append('+');
			}
			readRDNp((byte[])rdn[i].value, format, b, attrs);
			if (b != null && b.length() == start + 1) {
				b.setLength(start); // nothing written for this value
			}
			i++;
		}
	}

    /**
     * Decodes a single attribute type and value pair of an RDN.
     */
	private static void readRDNp(byte[] rdnAsn, int format, StringBuffer b, Vector attrs) throws Exception {
		ASNObj[] rdnPair = ASN.decode(rdnAsn);
		int[] oid = (int[])rdnPair[0].value;
		Enumeration en = RFC_2253_MAPPING.keys();
		while (en.hasMoreElements()) {
			String type = (String)en.nextElement();
			if (equals(oid, (int[])ASNObj.OID.get(type))) {
				if (b != null) {
					b.append((String)RFC_2253_MAPPING.get(type)).append('=').append(escape((String)rdnPair[1].value));
				} else {
					attrs.addElement(new Attribute((String)RFC_2253_MAPPING.get(type), (String)rdnPair[1].value));
				}
				return;
			}
		}
		if (format == RFC_2253_EXT || format == STANDARD) {
			en = EXT_MAPPING.keys();
			while (en.hasMoreElements()) {
				String type = (String)en.nextElement();
				if (equals(oid, (int[])ASNObj.OID.get(type))) {
					if (b != null) {
						b.append((String)EXT_MAPPING.get(type)).append('=').append(escape((String)rdnPair[1].value));
					} else {
						attrs.addElement(new Attribute((String)EXT_MAPPING.get(type), (String)rdnPair[1].value));
					}
					return;
				}
			}
		}

		if (format == STANDARD) {
			return;
		}

		if (b != null) {
			writeDottedDecimal(b, oid);
			b.append('=');
			b.append('#');
			b.append(Util.toHexString(ASN.code(rdnPair[1].tag, rdnPair[1].value)));
		} else {
			StringBuffer oidStr = new StringBuffer();
			writeDottedDecimal(oidStr, oid);
			attrs.addElement(new Attribute(oidStr.toString(), "#" + Util.toHexString(ASN.code(rdnPair[1].tag, rdnPair[1].value))));
		}
	}

    /**
     * Sorts the attributes in place by key and then by value and joins them as "key=value",
     * separated by ",".
     * @return the representation with all RDNs sorted in lexicographical order. 
     */
	private String toCanonicalForm() {
		Arrays.sort(attributes, NAME_ATTRIBUTES_COMPARATOR);
		StringBuffer b = new StringBuffer();
		for (int i=0; i<attributes.length; i++) {
			if (b.length() != 0) {
				b.append(',');
			}
			Attribute a = attributes[i];
			b.append(a.getKey()).append('=').append(a.getValue());
		}
		return b.toString();
	}

	private static boolean equals(  final int[] o1,   final int[] o2) {
		if (o2 == null) {
			return false;
		}
		if (o1.length != o2.length) {
			return false;
		}
		int i = o1.length;
		while (i-- > 0) {
			if (o1[i] != o2[i]) {
				return false;
			}
		}
		return true;
	}

	private static String escape(String s) {
		if (s.length() == 0) {
			return s;
		}
		int first = 0;
		if (s.charAt(0) == ' ' || s.charAt(0) == '#') {
			s = "\\" + s;
			first = 1;
		}
		int last = s.length();
		if (s.charAt(s.length()-1) == ' ') {
			s = s.substring(0, s.length()-1) + "\\ ";
			last = s.length() - 2;
		}
		// the escapes just added are not escaped again
		int i = last;
		while (i-- > first) {
			int j = TO_BE_ESCAPED.length;
			while (j-- > 0) {
				if (s.charAt(i) == TO_BE_ESCAPED[j]) {
					s = s.substring(0, i) + "\\" + s.substring(i);

					break;
				}
			}
		}
		return s;
	}

	private static void writeDottedDecimal(StringBuffer b, int[] oid) {
		int i = 0;
		while (i < oid.length) {
			if (i > 0) {
				b.append('.');
			}
			b.append(oid[i]);
			i++;
		}
	}

    /**
     * Compares two LDAP DNs 
     *
     */
	private static boolean compareDNs(String dn1, String dn2) {
		Hashtable d1 = parseDN(dn1);
		Hashtable d2 = parseDN(dn2);
		if (d1 == d2) {
			return true;
		}
		if (d1 == null || d2 == null ) {
			return false;
		}
		if (d1.size() != d2.size()) {
			return false;
		}
		Enumeration keys = d1.keys();
		while (keys.hasMoreElements()) {
			int[] key = (int[])keys.nextElement();
			String d1Value = (String)d1.get(key);
			String d2Value = null;
			Enumeration anotherKeys = d2.keys();
			while (anotherKeys.hasMoreElements()) {
				int[] anotherKey = (int[])anotherKeys.nextElement();
				if (equals(key, anotherKey) && d1Value.equals(d2.get(anotherKey))) {
					d2Value = (String)d2.remove(anotherKey);
					break;
				}
			}
			if (!d1Value.equals(d2Value)) {
				return false;
			}
		}
		return true;
	}

	private static Hashtable parseDN(String s) {
		Hashtable h = new Hashtable();
		int from = 0;
		int i = 1;
		while (i < s.length()) {
			if (s.charAt(i) == ',') {
				if (s.charAt(i-1) == '\\') {
					++i;					
					continue;
				}
				String rdn = s.substring(from, i);
				++i;
				from = i;
				parseAttributeTypeAndValue(rdn, h);
			} else {
				++i;
			}
		}
		parseAttributeTypeAndValue(s.substring(from), h);
		return h;
	}

	private static void parseAttributeTypeAndValue(String rdn, Hashtable h) {
		int keyValueDelimIndex = rdn.indexOf('=');
		if (keyValueDelimIndex < 0) {
			return;
		}
		String key = rdn.substring(0, keyValueDelimIndex);
		String value = rdn.substring(keyValueDelimIndex + 1);
		int[] oid = findAttributeType(key.trim());
		if (oid != null) {
			h.put(oid.clone(), unescape(value));
		}
	}

	private static String unescape(String s) {
		StringBuffer b = null;
		int from = 0;
		int i = 0;
		while (i < s.length()) {
			if (s.charAt(i) ==  '\\') {
				if (b == null) {
					b = new StringBuffer();
				}
				if (i < s.length()-1 && s.charAt(i+1) ==  '\\') {
					++i;
				}
				b.append(s.substring(from, i));
				from = i + 1;
			}
			++i;
		}
		if (b != null) {
			b.append(s.substring(from));
		}
		return b != null ? b.toString() : s;
	}

	private static int[] findAttributeType(String s) {
		Enumeration en = RFC_2253_MAPPING.keys();
		while (en.hasMoreElements()) {
			String o = (String)en.nextElement();
			if (s.equals(RFC_2253_MAPPING.get(o))) {
				return (int[])ASNObj.OID.get(o);
			}
		}
		en = EXT_MAPPING.keys();
		while (en.hasMoreElements()) {
			String o = (String)en.nextElement();
			if (s.equals(EXT_MAPPING.get(o))) {
				return (int[])ASNObj.OID.get(o);
			}
		}
		if ("EMAILADDRESS".equals(s) || "EMAIL".equals(s)) {
			return (int[])ASNObj.OID.get("emailAddress");
		} else if ("DNQ".equals(s)) {
			return (int[])ASNObj.OID.get("DNQ");
		}
		return null;
	}

}
