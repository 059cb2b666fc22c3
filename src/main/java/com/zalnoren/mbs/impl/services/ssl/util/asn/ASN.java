package com.zalnoren.mbs.impl.services.ssl.util.asn;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Allows coding a set of sequanced byte arrays to an ASN.1 structure and
 * decoding an ASN.1 structure to an array of byte arrays.
 */
public class ASN {
    /**
     * Converts an Object to a byte array so that it can be included in an
     * ASN.1 structure
     */
    public static byte[] code(byte tag, Object value) throws Exception {
        byte[] data = ASNObj.toByteArray(tag, value);
        if(data.length > 21007) {          //TODO : more than 2 bytes not supported TBC
            throw new Exception("ASNException : length of single byte array for encoding nust be < " + 21008);
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bao.write(tag);
        if(data.length < 128) {
            bao.write((byte)data.length);
        } else {
            if((data.length & 0xff00) != 0) {                 //TODO : more than 2 bytes not supported TBC
                bao.write((byte)0x82);
                bao.write((byte)((data.length & 0xff00) >> 8));
            } else {
                bao.write((byte)0x81);
            }
            bao.write((byte)(data.length & 0xff));
        }
        try {
            bao.write(data);
            bao.flush();
        } catch(Exception e) {
            throw new Exception("ASNException : IOException");
        }
        return bao.toByteArray();
    }

    /**
     *Converts a byte array to array of Objects from the ASN.1 structure
     */
    public static ASNObj[] decode(byte[] data) throws Exception {
        Vector v = new Vector();
        int i, a = 0;
        for(i=0; i<data.length;) {
            byte tag = data[i++];
            if(i >= data.length) {
                throw new Exception("ASNException : missing length");
            }
            int l;
            if((data[i] & 0xff) < 128) {
                l = data[i++] & 0xff;
            } else {
                int tmp = data[i++];
                l = 0;
                if((tmp & 3) == 2) {
                    if(i >= data.length) {
                        throw new Exception("ASNException : missing length");
                    }
                    l += ((data[i++] & 255) << 8);
                }
                if(i >= data.length) {
                    throw new Exception("ASNException : missing length");
                }
                l += (data[i++] & 255);
            }
            if(l > data.length - i) {
                throw new Exception("ASNException : length exceeds available data");
            }
            byte[] d = new byte[l];
            System.arraycopy(data, i, d, 0, l);
            i += l;
            v.addElement(new ASNObj(tag, ASNObj.toObject(tag, d)));
        }
        ASNObj[] obj = new ASNObj[v.size()];
        for(i = 0; i < obj.length; i++) {
            obj[i] = (ASNObj)v.elementAt(i);
        }
        return obj;
    }
}
