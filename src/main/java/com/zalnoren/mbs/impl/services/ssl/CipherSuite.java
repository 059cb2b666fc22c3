/*
 * Registry of the RSA-only cipher suites the provider can negotiate. Each suite is built once as a
 * static constant under a TLS_ name and again under an SSL_ name with the same two-byte wire id.
 * Construction registers every instance by name in namesToSuites and adds TLS_-prefixed names to
 * tlsSuiteNames, so name lookup reaches both families while the advertised list holds only TLS
 * names. getById and resolve turn a two-byte id into the instance from the family matching the
 * protocol string: "SSLv3" picks SSL_ and any other value picks TLS_. checkCiphersKeys trims a
 * list of suite names to those whose bulk cipher the installed JCA providers can create.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.Log;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;

class CipherSuite {

    /**
     * Both collections must be declared, and so initialised, above the suite constants, because
     * the constructor writes into them during static initialisation and they would still be null
     * if they came later.
     */
    private static final Vector tlsSuiteNames = new Vector();
    private static final Hashtable namesToSuites = new Hashtable();

    /**
     * Package-visible like SSL_NULL_WITH_NULL_NULL, while every other constant is private; its
     * size of 0 makes it exportable, and its auth type comes out as null_null.
     */
    static final CipherSuite TLS_NULL_WITH_NULL_NULL = new CipherSuite("null", "null", 0, 0x00, 0x00, "TLS_NULL_WITH_NULL_NULL");

    private static final CipherSuite TLS_RSA_WITH_NULL_MD5 = new CipherSuite("RSA", "RSA", 0, 0x00, 0x01, "TLS_RSA_WITH_NULL_MD5");
    private static final CipherSuite TLS_RSA_WITH_NULL_SHA = new CipherSuite("RSA", "RSA", 0, 0x00, 0x02, "TLS_RSA_WITH_NULL_SHA");
    private static final CipherSuite TLS_RSA_EXPORT_WITH_RC4_40_MD5 = new CipherSuite("RSA", "RSA", 5, 0x00, 0x03, "TLS_RSA_EXPORT_WITH_RC4_40_MD5");
    private static final CipherSuite TLS_RSA_WITH_RC4_128_MD5 = new CipherSuite("RSA", "RSA", 16, 0x00, 0x04, "TLS_RSA_WITH_RC4_128_MD5");
    private static final CipherSuite TLS_RSA_WITH_RC4_128_SHA = new CipherSuite("RSA", "RSA", 16, 0x00, 0x05, "TLS_RSA_WITH_RC4_128_SHA");
    private static final CipherSuite TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("RSA", "RSA", 5, 0x00, 0x08, "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA");
    private static final CipherSuite TLS_RSA_WITH_DES_CBC_SHA = new CipherSuite("RSA", "RSA", 8, 0x00, 0x09, "TLS_RSA_WITH_DES_CBC_SHA");
    private static final CipherSuite TLS_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("RSA", "RSA", 24, 0x00, 0x0A, "TLS_RSA_WITH_3DES_EDE_CBC_SHA");

    /**
     * Size 56 is above the exportable limit of 5, so isExportable returns false for these two.
     */
    private static final CipherSuite TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite("RSA", "RSA", 56, 0x00, 0x62, "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA");
    private static final CipherSuite TLS_RSA_EXPORT1024_WITH_RC4_56_SHA = new CipherSuite("RSA", "RSA", 56, 0x00, 0x64, "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA");

    private static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("RSA", "RSA", 16, 0x00, 0x2F, "TLS_RSA_WITH_AES_128_CBC_SHA");
    private static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("RSA", "RSA", 32, 0x00, 0x35, "TLS_RSA_WITH_AES_256_CBC_SHA");

    /**
     * The SSL_ constants repeat the TLS_ table id for id, so equals treats each pair as equal;
     * they differ only in name and in which lookup branch returns them.
     */
    static final CipherSuite SSL_NULL_WITH_NULL_NULL = new CipherSuite("null", "null", 0, 0x00, 0x00, "SSL_NULL_WITH_NULL_NULL");

    private static final CipherSuite SSL_RSA_WITH_NULL_MD5 = new CipherSuite("RSA", "RSA", 0, 0x00, 0x01, "SSL_RSA_WITH_NULL_MD5");
    private static final CipherSuite SSL_RSA_WITH_NULL_SHA = new CipherSuite("RSA", "RSA", 0, 0x00, 0x02, "SSL_RSA_WITH_NULL_SHA");
    private static final CipherSuite SSL_RSA_EXPORT_WITH_RC4_40_MD5 = new CipherSuite("RSA", "RSA", 5, 0x00, 0x03, "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
    private static final CipherSuite SSL_RSA_WITH_RC4_128_MD5 = new CipherSuite("RSA", "RSA", 16, 0x00, 0x04, "SSL_RSA_WITH_RC4_128_MD5");
    private static final CipherSuite SSL_RSA_WITH_RC4_128_SHA = new CipherSuite("RSA", "RSA", 16, 0x00, 0x05, "SSL_RSA_WITH_RC4_128_SHA");
    private static final CipherSuite SSL_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("RSA", "RSA", 5, 0x00, 0x08, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
    private static final CipherSuite SSL_RSA_WITH_DES_CBC_SHA = new CipherSuite("RSA", "RSA", 8, 0x00, 0x09, "SSL_RSA_WITH_DES_CBC_SHA");
    private static final CipherSuite SSL_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("RSA", "RSA", 24, 0x00, 0x0A, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");

    private static final CipherSuite SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite("RSA", "RSA", 56, 0x00, 0x62, "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
    private static final CipherSuite SSL_RSA_EXPORT1024_WITH_RC4_56_SHA = new CipherSuite("RSA", "RSA", 56, 0x00, 0x64, "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");

    private static final CipherSuite SSL_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("RSA", "RSA", 16, 0x00, 0x2F, "SSL_RSA_WITH_AES_128_CBC_SHA");
    private static final CipherSuite SSL_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("RSA", "RSA", 32, 0x00, 0x35, "SSL_RSA_WITH_AES_256_CBC_SHA");

    private final byte[] id;
    private final String cipherSuiteName;
    private final String keyExchangeName, signatureName;
    private final boolean exportable;

    /**
     * sizeInBytes is kept only as the exportable flag: 0 or 5 gives true, and 8 and up gives
     * false. Only the low byte of id1 and id2 survives the byte cast. A later constant with a name
     * already used would replace the earlier one in namesToSuites.
     */
    private CipherSuite(String keyExchange, String signature, int sizeInBytes, int id1, int id2, String suiteName) {
        this.keyExchangeName = keyExchange.intern();
        this.signatureName = signature.intern();
        this.exportable = sizeInBytes <=5;
        this.id = new byte[] {(byte)id1, (byte)id2};
        this.cipherSuiteName = suiteName.intern();
        namesToSuites.put(suiteName, this);
        // Only TLS-prefixed names are advertised; SSL_ names stay reachable through forName alone.
        if (suiteName.startsWith("TLS")) {
            tlsSuiteNames.add(suiteName);
        }
    }

    /**
     * Exact, case-sensitive lookup, so "TLS_RSA_WITH_AES_128_CBC_SHA" yields that constant while
     * the lower-case spelling yields null. A null name makes Hashtable throw NullPointerException.
     */
    static CipherSuite forName(String name) {
        return (CipherSuite)namesToSuites.get(name);
    }

    /**
     * Get a vector of the supported cipher suite names conforming to the TLSv1 spec.
     *
     * @return vector of the supported cipher suite names
     */
    static Vector availableSuiteNames() {
        // Returns the shared static Vector itself, in the declaration order of the TLS_ constants;
        // a caller that modifies it changes what every later call sees.
        return tlsSuiteNames;
    }

    /**
     * Get a string array of the supported cipher suite names conforming to the TLSv1 spec.
     * @return array of the supported cipher suite names
     */
    static String[] getSupportedCipherSuites(){
        Vector suite = availableSuiteNames();
        // copyInto fills a fresh array, so the result can be changed without touching the shared
        // list.
        String[] arr = new String[suite.size()];
        suite.copyInto(arr);
        return arr;
    }

    /**
     * id must hold at least two bytes and protocolVersion must not be null. "SSLv3" selects the
     * SSL_ constants, and any other value, such as "TLSv1", selects the TLS_ ones. For example,
     * {0x00, 0x2F} with "TLSv1" gives TLS_RSA_WITH_AES_128_CBC_SHA, while a first byte other than
     * 0x00, or an unlisted second byte such as 0x06, ends in null.
     */
    static CipherSuite getById(byte[] id, String protocolVersion){
        if(protocolVersion.equals("SSLv3"))
            switch(id[0]){
                case 0x00:
                    switch(id[1]){
                        case 0x00:
                            return SSL_NULL_WITH_NULL_NULL;
                        case 0x01:
                            return SSL_RSA_WITH_NULL_MD5;
                        case 0x02:
                            return SSL_RSA_WITH_NULL_SHA;
                        case 0x03:
                            return SSL_RSA_EXPORT_WITH_RC4_40_MD5;
                        case 0x04:
                            return SSL_RSA_WITH_RC4_128_MD5;
                        case 0x05:
                            return SSL_RSA_WITH_RC4_128_SHA;
                        case 0x08:
                            return SSL_RSA_EXPORT_WITH_DES40_CBC_SHA;
                        case 0x09:
                            return SSL_RSA_WITH_DES_CBC_SHA;
                        case 0x0A:
                            return SSL_RSA_WITH_3DES_EDE_CBC_SHA;

                        case 0x2F:
                            return SSL_RSA_WITH_AES_128_CBC_SHA;
                        case 0x62:
                            return SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA;
                        case 0x64:
                            return SSL_RSA_EXPORT1024_WITH_RC4_56_SHA;
                        case 0x35:
                            return SSL_RSA_WITH_AES_256_CBC_SHA;
                    }
                break;
            }
        else
            switch(id[0]){
                case 0x00:
                    switch(id[1]){
                        case 0x00:
                            return TLS_NULL_WITH_NULL_NULL;
                        case 0x01:
                            return TLS_RSA_WITH_NULL_MD5;
                        case 0x02:
                            return TLS_RSA_WITH_NULL_SHA;
                        case 0x03:
                            return TLS_RSA_EXPORT_WITH_RC4_40_MD5;
                        case 0x04:
                            return TLS_RSA_WITH_RC4_128_MD5;
                        case 0x05:
                            return TLS_RSA_WITH_RC4_128_SHA;
                        case 0x08:
                            return TLS_RSA_EXPORT_WITH_DES40_CBC_SHA;
                        case 0x09:
                            return TLS_RSA_WITH_DES_CBC_SHA;
                        case 0x0A:
                            return TLS_RSA_WITH_3DES_EDE_CBC_SHA;

                        case 0x2F:
                            return TLS_RSA_WITH_AES_128_CBC_SHA;
                        case 0x62:
                            return TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA;
                        case 0x64:
                            return TLS_RSA_EXPORT1024_WITH_RC4_56_SHA;
                        case 0x35:
                            return TLS_RSA_WITH_AES_256_CBC_SHA;
                    }
                // An unmatched second byte falls through into default and breaks, which reaches
                // the null return.
                default:
                break;
            }
        return null;
    }

    /**
     * Maps this suite to the constant with the same id in the family chosen by the same "SSLv3"
     * test as getById, so a TLS_ suite resolved for "SSLv3" becomes its SSL_ twin and vice versa.
     * When no case matches, the suite itself is returned rather than null.
     */
    CipherSuite resolve(String protocolVersion) {

         if(protocolVersion.equals("SSLv3"))
            switch (id[0]) {
                case 0x00:
                    switch (id[1]) {
                        case 0x00:
                            return SSL_NULL_WITH_NULL_NULL;
                        case 0x01:
                            return SSL_RSA_WITH_NULL_MD5;
                        case 0x02:
                            return SSL_RSA_WITH_NULL_SHA;
                        case 0x03:
                            return SSL_RSA_EXPORT_WITH_RC4_40_MD5;
                        case 0x04:
                            return SSL_RSA_WITH_RC4_128_MD5;
                        case 0x05:
                            return SSL_RSA_WITH_RC4_128_SHA;
                        case 0x08:
                            return SSL_RSA_EXPORT_WITH_DES40_CBC_SHA;
                        case 0x09:
                            return SSL_RSA_WITH_DES_CBC_SHA;
                        case 0x0A:
                            return SSL_RSA_WITH_3DES_EDE_CBC_SHA;

                        case 0x2F:
                            return SSL_RSA_WITH_AES_128_CBC_SHA;
                        case 0x62:
                            return SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA;
                        case 0x64:
                            return SSL_RSA_EXPORT1024_WITH_RC4_56_SHA;
                        case 0x35:
                            return SSL_RSA_WITH_AES_256_CBC_SHA;
                    }
                    break;
            }
            else{
                switch (id[0]) {
                case 0x00:
                    switch (id[1]) {
                        case 0x00:
                            return TLS_NULL_WITH_NULL_NULL;
                        case 0x01:
                            return TLS_RSA_WITH_NULL_MD5;
                        case 0x02:
                            return TLS_RSA_WITH_NULL_SHA;
                        case 0x03:
                            return TLS_RSA_EXPORT_WITH_RC4_40_MD5;
                        case 0x04:
                            return TLS_RSA_WITH_RC4_128_MD5;
                        case 0x05:
                            return TLS_RSA_WITH_RC4_128_SHA;
                        case 0x08:
                            return TLS_RSA_EXPORT_WITH_DES40_CBC_SHA;
                        case 0x09:
                            return TLS_RSA_WITH_DES_CBC_SHA;
                        case 0x0A:
                            return TLS_RSA_WITH_3DES_EDE_CBC_SHA;

                        case 0x2F:
                            return TLS_RSA_WITH_AES_128_CBC_SHA;
                        case 0x62:
                            return TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA;
                        case 0x64:
                            return TLS_RSA_EXPORT1024_WITH_RC4_56_SHA;
                        case 0x35:
                            return TLS_RSA_WITH_AES_256_CBC_SHA;
                    }
                    break;
                }
            }
        return this;
    }

    /**
     * Filters out the cipher suites whose ciphers are not available.
     * Returns an empty array if RSA is not available at all.
     */
    static String[] checkCiphersKeys(String[] cipherNames, Log log) {
        // Collects marker substrings of cipher names whose Cipher could not be created; any suite
        // name containing one is dropped.
        Vector v = new Vector();
        // RSA is probed first, both as a KeyFactory and as a Cipher, because every suite here uses
        // RSA key exchange. If either is missing, an empty array returns before the bulk ciphers
        // are probed.
        try {
            KeyFactory.getInstance("RSA");
        }
        catch(NoSuchAlgorithmException e) {
            log.debug("KeyFactory for RSA is not presenting...");

            return new String[] {};
        }
        try {
            Cipher.getInstance("RSA");
        }
        catch(Exception e){

             log.debug("Cipher RSA is missing, it is used in key exchange...");
            return new String[] {};
        }

        try {
            Cipher.getInstance("RC4");
        }
        catch(Exception e){
             log.debug("Cipher RC4 is missing...");
            v.add("RC4");
        }
        try {
            // The marker _DES carries its underscore so it matches WITH_DES_CBC and WITH_DES40
            // names but not WITH_3DES_EDE, which has its own _3DES marker.
            Cipher.getInstance("DES/CBC/NoPadding");
        }
        catch(Exception e){
            log.debug("Cipher DES is missing...");
            v.add("_DES");
        }
        try {
            Cipher.getInstance("DESede/CBC/NoPadding");
        }
        catch(Exception e){
             log.debug("Cipher 3DES is missing...");
            v.add("_3DES");
        }
        try {
            Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch(Exception e){
            log.debug("Cipher AES is missing...");

            v.add("AES");
        }

        // With nothing missing, the input array itself is returned unchanged. Otherwise a name is
        // kept only if no marker is a substring of it. For example, with DES missing,
        // TLS_RSA_WITH_DES_CBC_SHA and TLS_RSA_EXPORT_WITH_DES40_CBC_SHA are dropped, while
        // TLS_RSA_WITH_3DES_EDE_CBC_SHA stays. Kept names keep their input order.
        if(v.size()>0) {
            Vector toRetSuites = new Vector();
            boolean add = false;
            for(int i = 0; i < cipherNames.length; i++){
                for(int k = 0; k < v.size(); k++){
                    if(cipherNames[i].indexOf((String)v.elementAt(k)) != -1){
                        add = true;
                        break;
                    }

                }
                if(!add)
                    toRetSuites.addElement(cipherNames[i]);
                // Reset so the next name starts unmarked.
                add = false;
            }
            cipherNames = new String[toRetSuites.size()];
             cipherNames = (String[])toRetSuites.toArray(cipherNames);
		}

       return cipherNames;
    }

    /**
     * Returns the two-byte array this suite holds, not a copy.
     */
    byte[] getId() {
        return id;
    }

    /**
     * Get the cipher suite name as specified by the spec for SSL3/TSL1.
     * @return the properly cased cipher suite fully spelled out cipher suite name.
     */
    String getCipherSuiteName() {
        return cipherSuiteName;
    }

    /**
     * Get the key exchange of the ciphersuite.
     *
     */
    String getKeyExchange() {
        return keyExchangeName;
    }

    boolean isExportable() {
        return exportable;
    }

    /**
     * Get the algorithm to use to check the validity of the certificate
     */
    String getAuthType() {
        // RSA suites map to RSA_EXPORT when exportable and to RSA otherwise, so
        // TLS_RSA_WITH_NULL_MD5 gives RSA_EXPORT and TLS_RSA_WITH_AES_256_CBC_SHA gives RSA. Any
        // other key exchange joins both names, which for the NULL suite yields null_null.
        if(keyExchangeName.equals("RSA")) {
            return isExportable() ? "RSA_EXPORT" : "RSA";
        }
        else {
            return keyExchangeName + "_" + signatureName;

        }
    }

    /**
     * Equality rests on the two id bytes alone, so an SSL_ constant equals its TLS_ counterpart
     * with the same id even though their names differ.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof CipherSuite) {
            byte[] objId = ((CipherSuite)obj).getId();
            return objId[0] == id[0] && objId[1] == id[1];
        }
        return false;
    }

    public String toString() {
        return cipherSuiteName;
    }
}
