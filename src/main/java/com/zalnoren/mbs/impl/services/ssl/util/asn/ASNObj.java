/*
 * Converts ASN.1 content octets to and from Java values according to a one-byte tag, without
 * writing or reading the tag and length bytes themselves. toByteArray and toObject are the two
 * dispatchers: Boolean, BigInteger, int[] object identifiers, String for the string types and
 * Calendar for UTCTime get their own cases, and any other tag passes a raw byte[] through. Object
 * identifiers go through oidToByte, intCode and intCodePart one way and byteToOid the other, while
 * UTCTime goes through toUTCTime, fromUTCTime and convert. The static OID table holds named arc
 * arrays in the int[] form these helpers use, and each instance pairs a tag with its decoded
 * value.
 */
package com.zalnoren.mbs.impl.services.ssl.util.asn;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Provides functional method for converting Object Identifiers,
 * date representation (UTCTime) and definition of the asn.1 types as a constants
 */
public class ASNObj {
    /**
     * 0xA0 is the context-specific class bits 0x80 plus the constructed bit 0x20, and IMPLICIT
     * reuses that same value.
     */
    public static final byte CONSTRUCTED     = (byte)0x20 /*00100000*/, EXPLICIT       = (byte)0xA0 /*10100000*/, IMPLICIT = EXPLICIT;
    /**
     * Universal tag numbers in the low five bits; SEQUENCE and SET already include the constructed
     * bit (0x10 | 0x20 = 0x30, 0x11 | 0x20 = 0x31).
     */
    public static final byte BOOLEAN         = (byte)0x01 /*00000001*/, INTEGER        = (byte)0x02 /*00000010*/, BITSTRING = (byte)0x03 /*00000011*/,
                             OCTETSTRING     = (byte)0x04 /*00000100*/, NULL           = (byte)0x05 /*00000101*/, OBJECTIDENTIFIER = (byte)0x06 /*00000110*/,
                             PrintableString = (byte)0x13 /*00010011*/, T61String      = (byte)0x14 /*00010100*/,
                             IA5String       = (byte)0x16 /*00010110*/, UTCTime        = (byte)0x17 /*00010111*/, BMPString = (byte)0x1e,
                             UTF8_STRING = (byte)0x0c,
                             SEQUENCE        = (byte)0x30 /*00110000*/, SET            = (byte)0x31 /*00110001*/;

    /**
     * Class values occupy the top two bits of a tag byte and are meant to be ORed with a tag
     * number, as toTag does.
     */
    public static final byte UNIVERSAL       = (byte)0x00,      APPLICATION    = (byte)0x40,
                             CONTEXT_SPECIFIC= (byte)0x80,      PRIVATE        = (byte)0xc0;

    /**
     * Filled once when the class loads; keys are names and values are arc arrays ready for
     * toByteArray with OBJECTIDENTIFIER.
     */
    public static Hashtable OID = new Hashtable();
    static {
        OID.put("md2", new int[] {1, 2, 840, 113549, 2, 2});
        OID.put("md4", new int[] {1, 2, 840, 113549, 2, 4});
        OID.put("md5", new int[] {1, 2, 840, 113549, 2, 5});
        OID.put("sha1", new int[] {1, 3, 14, 3, 2, 26});
        OID.put("rsaEncryption", new int[] {1, 2, 840, 113549, 1, 1, 1});
        OID.put("md2WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 2});
        OID.put("md4WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 3});
        OID.put("md5WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 4});
        OID.put("sha1WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 5});
        OID.put("pbeWithMD2AndDES-CBC", new int[] {1, 2, 840, 113549, 1, 5, 1});
        OID.put("pbeWithMD5AndDES-CBC", new int[] {1, 2, 840, 113549, 1, 5, 3});
        OID.put("dhKeyAgreement", new int[] {1, 2, 840, 113549, 1, 3, 1});
        OID.put("data", new int[] {1, 2, 840, 113549, 1, 7, 1});
        OID.put("signedData", new int[] {1, 2, 840, 113549, 1, 7, 2});
        OID.put("envelopedData", new int[] {1, 2, 840, 113549, 1, 7, 3});
        OID.put("signedAndEnvelopedData", new int[] {1, 2, 840, 113549, 1, 7, 4});
        OID.put("digestedData", new int[] {1, 2, 840, 113549, 1, 7, 5});
        OID.put("emailAddress", new int[] {1, 2, 840, 113549, 1, 9, 1});
        OID.put("challengePassword", new int[] {1, 2, 840, 113549, 1, 9, 7});

        //TODO : needs to be refine and added the new OIDs

        OID.put("verisignUnknownExtension", new int[] {2, 16, 840, 1, 113733, 1, 6, 3});
        // Uses the same key as the line above, so the Hashtable keeps only this array under that
        // name.
        OID.put("verisignUnknownExtension", new int[] {2, 16, 840, 1, 113733, 1, 6, 6});
        OID.put("zalnorenPermissionExtension", new int[] {1, 12, 114, 111, 115121, 115, 116, 0});
        OID.put("zalnorenUnknownExtension", new int[] {1, 12, 114, 111, 115121, 115, 116, 1});

        OID.put("DSA", new int[] {1, 3, 14, 3, 2, 12});
        OID.put("dsaEncryption", new int[] {1, 2, 840, 10040, 4, 1});
        OID.put("shaWithDSA", new int[] {1, 2, 840, 10040, 4, 3});
        OID.put("md5WithDSAEncryption", new int[] {1, 2, 840, 113549, 1, 4, 3});

        OID.put("commonName", new int[] {2, 5, 4, 3});
        OID.put("surname", new int[] {2, 5, 4, 4});
        OID.put("serialNumber", new int[] {2, 5, 4, 5});
        OID.put("countryName", new int[] {2, 5, 4, 6});
        OID.put("localityName", new int[] {2, 5, 4, 7});
        OID.put("stateOrProvinceName", new int[] {2, 5, 4, 8});
        OID.put("streetAddress", new int[] {2, 5, 4, 9});
        OID.put("organizationName", new int[] {2, 5, 4, 10});
        OID.put("organizationalUnitName", new int[] {2, 5, 4, 11});

        OID.put("keyUsage", new int[] {2, 5, 29, 15});
        OID.put("basicConstraints", new int[] {2, 5, 29, 19});
        OID.put("certificatePolicies", new int[] {2, 5, 29, 32});
        
        OID.put("netscape", new int[] {2, 16, 840, 1, 113730 });
        OID.put("netscape-cert-extension", new int[] {2, 16, 840, 1, 113730, 1 });
        OID.put("netscape-cert-type", new int[] {2, 16, 840, 1, 113730, 1, 1 });
        OID.put("netscape-base-url", new int[] {2, 16, 840, 1, 113730, 1, 2 });
        OID.put("netscape-revocation-url", new int[] {2, 16, 840, 1, 113730, 1, 3 });
        OID.put("netscape-ca-revocation-url", new int[] {2, 16, 840, 1, 113730, 1, 4 });
        OID.put("netscape-cert-renewal-url", new int[] {2, 16, 840, 1, 113730, 1, 7 });
        OID.put("netscape-ca-policy-url", new int[] {2, 16, 840, 1, 113730, 1, 8 });
        OID.put("netscape-ssl-server-name", new int[] {2, 16, 840, 1, 113730, 1, 12 });
        OID.put("netscape-comment", new int[] {2, 16, 840, 1, 113730, 1, 13 });

    }

    /**
     * Kept as the raw tag byte, so class and constructed bits are still in it.
     */
    public byte tag;
    /**
     * Holds whatever toObject returned for the tag, so callers must cast to the type that tag
     * produces.
     */
    public Object value;

    public ASNObj(byte tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * Tests only bit 0x20, so EXPLICIT tags (0xA0) and SEQUENCE/SET also count as constructed.
     */
    public boolean isConstructed() {
        if((tag & CONSTRUCTED) == 0) { return false; }
        return true;
    }

    public static boolean isConstructed(byte tag) {
        if((tag & CONSTRUCTED) == 0) { return false; }
        return true;
    }

    /**
     * constructs tag for the context specific tags and for constructing this way
     */
    public static byte toTag(boolean constructed, boolean contextSpecific, 
        byte tagClass, byte number) {
        // The number must fit in the low five bits; a larger value would spill into the
        // constructed or class bits. Example: toTag(true, false, UNIVERSAL, 0x10) gives 0x30, the
        // SEQUENCE value.
        byte tag = (byte)(tagClass | number);
        // Context-specific ORs in 0xA0, which already carries the constructed bit, so the
        // constructed flag does not matter in this branch; toTag(false, true, UNIVERSAL, 1) gives
        // 0xA1.
        if(contextSpecific) {
            tag |= EXPLICIT;
        } else if(constructed) {
            tag |= CONSTRUCTED;
        }
        return tag;
    }

    /**
     * converts an Object to a byte arayan according to the tag value
     */
    public static byte[] toByteArray(byte tag, Object o) throws Exception {
        byte[] data;
        // The cast in each case expects the object type toObject returns for that tag; a
        // mismatched object throws ClassCastException.
        switch(tag) {
            // TRUE is written as 0xFF and FALSE as 0x00.
            case BOOLEAN:
                if(((Boolean)o).booleanValue()) {
                    data = new byte[] {(byte)0xff};
                } else {
                    data = new byte[] {0};
                }
                return data;
            case INTEGER:
                // BigInteger.toByteArray gives minimal big-endian two's complement, so 128 becomes
                // 0x00 0x80 to keep it positive.
                return ((BigInteger)o).toByteArray();
            case NULL:
                return new byte[0];
            case OBJECTIDENTIFIER:
                return oidToByte((int[])o);
            case PrintableString:
            case T61String:
            case IA5String:
                // getBytes() with no argument uses the platform default charset.
                return ((String)o).getBytes();
            case UTCTime:
                return toUTCTime((Calendar)o);
            case BMPString:
                try {
                    // Big-endian with no byte-order mark; toObject reads it back as "UTF-16",
                    // which assumes big-endian when no mark is present.
                    return ((String)o).getBytes("UTF-16BE");
                } catch(UnsupportedEncodingException e) {
                    throw new Exception(e.getMessage());
                }
            case UTF8_STRING:
            	try {
            		return ((String)o).getBytes("UTF-8");
            	} catch(UnsupportedEncodingException e) {
            		throw new Exception(e.getMessage());
            	}
            // SEQUENCE, SET, OCTETSTRING, BITSTRING and tagged values all land here and must
            // already be encoded bytes; for BITSTRING the caller's array is written as is.
            default:
                return (byte[])o;
        }
    }

    /**
     * converts a byte array to an Object according the tag value
     */
    public static Object toObject(byte tag, byte[] data) throws Exception {
        switch(tag) {
            case BOOLEAN:
                // Any non-zero first byte decodes as true, matching the 0xFF written by
                // toByteArray.
                if(data.length == 0) {
                    throw new Exception("ASNException : empty BOOLEAN");
                }
                if(data[0] == 0) {
                    return new Boolean(false);
                } else {
                    return new Boolean(true);
                }
            case INTEGER:
                // Reads big-endian two's complement; an empty array makes the BigInteger
                // constructor throw NumberFormatException.
                return new BigInteger(data);
            case BITSTRING:
                if(data.length == 0) {
                    throw new Exception("ASNException : empty BITSTRING");
                }
                // The first content byte of a BIT STRING is the count of unused trailing bits;
                // only 0 is accepted, and that byte is dropped from the returned array.
                if(data[0] != 0) {                                                //only bitstring with 8*n bit lengt is supported;
                    throw new Exception("ASNException : Non Supported BITSTRING(must be with 8*n bits");
                }
                byte[] d = new byte[data.length - 1];
                System.arraycopy(data, 1, d, 0, d.length);
                return d;
            case NULL:
                return new byte[0];
            case OBJECTIDENTIFIER:
                if(data.length == 0) {
                    throw new Exception("ASNException : empty OBJECT IDENTIFIER");
                }
                return byteToOid(data);
            case PrintableString:
            case T61String:
            case IA5String:
                return new String(data);
            case UTCTime:
                // Twelve digits YYMMDDhhmmss are the minimum fromUTCTime reads; any trailing zone
                // marker is ignored.
                if(data.length < 12) {
                    throw new Exception("ASNException : UTCTime too short");
                }
                return fromUTCTime(data);
            case BMPString:
                try {
                    return new String(data, "UTF-16");
                } catch(UnsupportedEncodingException e) {
                    throw new Exception(e.getMessage());
                }
            case UTF8_STRING:
            	try {
            		return new String(data, "UTF-8");
            	} catch(UnsupportedEncodingException e) {
            		throw new Exception(e.getMessage());
            	}
            default:
                return data;
        }
    }

    private static byte[] oidToByte(int[] oid) throws Exception {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // The first two arcs share one byte as 40*a + b, so {1, 2, 840, ...} starts with 42
        // (0x2A). The array needs at least two arcs or this line throws.
        bao.write((byte)(oid[0]*40 + oid[1]));
        try {
            for(int i = 2; i < oid.length; i++) {
                // Each later arc becomes a base-128 group, for example 840 becomes 0x86 0x48.
                bao.write(intCode(oid[i]));
            }
            bao.flush();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return bao.toByteArray();
    }

    private static int[] byteToOid(byte[] data) {
        Vector vec = new Vector();
        int index = 0;
        // The first byte is split back with /40 and %40, so 42 gives arcs 1 and 2.
        vec.addElement(new Integer((data[index] & 255) / 40));
        vec.addElement(new Integer((data[index++] & 255) % 40));
        int oidPart = 0;
        while(index < data.length) {
            // Seven bits per byte are accumulated until a byte with the high bit clear ends the
            // arc; bytes left with the high bit set at the end of the data are never added.
            oidPart = (oidPart << 7) + (data[index] & 127);
            if((data[index++] & 0x80) == 0) {
                vec.addElement(new Integer(oidPart));
                oidPart = 0;
            }
        }
        int[] oid = new int[vec.size()];
        for(int i = 0; i < oid.length; i++) {
            oid[i] = ((Integer)vec.elementAt(i)).intValue();
        }
        return oid;
    }

    /**
     * A custom time zone ID with zero offset, shared by encoding and decoding.
     */
    public static final String GMT = "GMT+00";
    public static byte[] toUTCTime(Calendar cal) { //do not use country specyfic formats
        // Changes the caller's Calendar to GMT as a side effect, so the fields read below are in
        // UTC.
        cal.setTimeZone(TimeZone.getTimeZone(GMT));
        String year = "" + cal.get(Calendar.YEAR);
        // Drops the first two characters, so a four-digit year leaves its last two digits.
        year = year.substring(2);
        int mInt = cal.get(Calendar.MONTH) + 1;
        String month = (mInt < 10 ? "0" + mInt : "" + mInt);
        mInt = cal.get(Calendar.DAY_OF_MONTH);
        String day = (mInt < 10 ? "0" + mInt : "" + mInt);
        mInt = cal.get(Calendar.HOUR_OF_DAY);
        String hour = (mInt < 10 ? "0" + mInt : "" + mInt);
        mInt = cal.get(Calendar.MINUTE);
        String minute = (mInt < 10 ? "0" + mInt : "" + mInt);
        mInt = cal.get(Calendar.SECOND);
        String second = (mInt < 10 ? "0" + mInt : "" + mInt);
        // Every field is padded to two digits, giving 13 ASCII bytes YYMMDDhhmmssZ.
        String time = year + month + day + hour + minute + second + "Z";
        return time.getBytes();
    }

    private static Calendar fromUTCTime(byte[] rep) {
        // The calendar starts at the current time, so fields not set below, such as milliseconds,
        // keep the current value.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(GMT));
        byte[] data = convert(rep);
        int i = 0;
        // Two-digit years 0 to 69 are placed in the 2000s and 70 to 99 in the 1900s.
        if(data[i]*10 + data[i+1] < 70) {
            cal.set(Calendar.YEAR, 2000 + data[i]*10 + data[i+1]);
        } else {
            cal.set(Calendar.YEAR, 1900 + data[i]*10 + data[i+1]);
        }
        i += 2;
        // Calendar months are zero-based, hence the minus one; Java evaluates the two i++ operands
        // left to right, so the tens digit is read first.
        cal.set(Calendar.MONTH, data[i++]*10 + data[i++] - 1);
        cal.set(Calendar.DAY_OF_MONTH, data[i++]*10 + data[i++]);
        cal.set(Calendar.HOUR_OF_DAY, data[i++]*10 + data[i++]);
        cal.set(Calendar.MINUTE, data[i++]*10 + data[i++]);
        cal.set(Calendar.SECOND, data[i++]*10 + data[i++]);
        return cal;
    }

    private static byte[] intCode(int oidPart) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        intCodePart(oidPart, bao);
        byte[] data = bao.toByteArray();
        // intCodePart sets the high bit on every byte, so clearing it on the last one marks the
        // end of the arc; 840 comes out as 0x86 0xC8 and then 0x86 0x48.
        data[data.length - 1]&= 127;                                        //set the 8-th bit to zero;
        return data;
    }

    private static void intCodePart(int l, ByteArrayOutputStream bao) {
        int i;
        if(l < 128) {
            i = l & 127;
            i|= 0x80;
            bao.write((byte)i);
        } else {
            // Recursing before writing emits the most significant 7-bit group first; the unsigned
            // shift lets a negative int stop after at most five groups.
            intCodePart(l >>> 7, bao);
            i = l & 127;
            i|= 0x80;
            bao.write((byte)i);
        }
    }

    private static byte[] convert(byte[] rep) {
        byte[] data = new byte[rep.length];
        for(int i = 0; i < data.length; i++) {
            // Subtracts ASCII '0' so digit characters become 0 to 9; other characters give values
            // outside that range without any check.
            data[i] = (byte)(rep[i] - 0x30);
        }
        return data;
    }
}
