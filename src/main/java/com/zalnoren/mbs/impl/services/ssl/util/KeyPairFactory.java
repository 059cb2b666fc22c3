package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.mbs.impl.services.ssl.util.asn.ASN;
import com.zalnoren.mbs.impl.services.ssl.util.asn.ASNObj;
import com.zalnoren.util.common.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class KeyPairFactory {

  private final static String DEBUG = "mbs.tls.debug"; //$NON-NLS-1$
  private final static String PROVIDER_KEYFACTORY_RSA = "mbs.tls.provider.keyfactory.rsa"; //$NON-NLS-1$
  private final static String PROVIDER_KEYFACTORY_DSA = "mbs.tls.provider.keyfactory.dsa"; //$NON-NLS-1$

  private final static byte [] RSA_ENCRYPTION_PREFIX = new byte[]{
    (byte)0x02, (byte)0x01, (byte)0x00, (byte)0x30, (byte)0x0d,
    (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48,
    (byte)0x86, (byte)0xf7, (byte)0x0d, (byte)0x01, (byte)0x01,
    (byte)0x01, (byte)0x05, (byte)0x00
  };

  public static boolean isFull = false;

  public static KeyPair generateKeyPair(InputStream key) throws InvalidKeyException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(key.available());
      byte[] data = new byte[1024];

      int c;
      do {
        c = key.read(data);
        if (c != -1)
          bos.write(data, 0, c);
      } while (c != -1);

      return generateKeyPair(bos.toByteArray());
    }
    catch (IOException ioe) {
     throw new InvalidKeyException("IOException caught: " + ioe.getClass().getName() + ':' + ioe.getMessage()); //$NON-NLS-1$
    }
  }


  public static KeyPair generateKeyPair(byte[] key) throws InvalidKeyException {
    try {
      if (key[0] == '-' && key[1] == '-' && key[2] == '-' && key[3] == '-') {
        key = read(key);
      }

      if (key[0] == 0x30)
        return decodeASN(key);
      else
        return decode(key);
      
    }
    catch (InvalidKeyException ike) {
      throw ike;
    }
    catch (Exception e) {
      throw new InvalidKeyException("Exception caught: " + e.getClass().getName() + ':' + e.getMessage());  //$NON-NLS-1$
    }
  }


  /**
   * Decode ASN DER encoded key
   * @param   key - a byte array that represents the ASN DER encoded key.
   * @return  the KeyPair built from the encoded key bytes, not null.
   * @throws  Exception - General Exception, thrown if error during decoding.
   */
  private static KeyPair decodeASN(byte[] key) throws Exception {
    key = (byte[])ASN.decode(key)[0].value;
    ASNObj asn[] = ASN.decode(key);

    KeyFactory kFactory = null;
    PublicKey publicKey = null;
    PrivateKey privateKey = null;
    KeySpec public_ks;
    KeySpec private_ks;

    if ( ((BigInteger) (asn[0]).value).intValue()== 0 && asn.length != 6 ) {
      int i = RSA_ENCRYPTION_PREFIX.length;

      while(i --> 0 && key[i] == RSA_ENCRYPTION_PREFIX[i]);

      if (i == -1) 
        return decodeASN((byte[])asn[2].value);

      kFactory = getCustomKeyFactory("RSA",PROVIDER_KEYFACTORY_RSA); //$NON-NLS-1$

      public_ks = new RSAPublicKeySpec((BigInteger)asn[1].value, (BigInteger) asn[2].value);

      if (isFull) {
        private_ks = KeyPairToCRTConvertor.toCRTKeySpec((BigInteger)asn[1].value, (BigInteger) asn[2].value, (BigInteger) asn[3].value);
      } else {
        private_ks = new RSAPrivateKeySpec((BigInteger)asn[1].value, (BigInteger) asn[3].value);
      } 
    }
    else if (((BigInteger) (asn[0]).value).intValue() == 2 || asn.length == 6 ) {
      kFactory = getCustomKeyFactory("DSA",PROVIDER_KEYFACTORY_DSA); //$NON-NLS-1$

      public_ks = new DSAPublicKeySpec((BigInteger)asn[4].value, (BigInteger)asn[1].value,
        (BigInteger)asn[2].value, (BigInteger)asn[3].value);

      private_ks = new DSAPrivateKeySpec((BigInteger)asn[5].value, (BigInteger)asn[1].value,
        (BigInteger)asn[2].value, (BigInteger)asn[3].value);
    }
    else {
      throw new Exception("Unknown key format!");  //$NON-NLS-1$
    }

    publicKey = kFactory.generatePublic(public_ks);
    privateKey = kFactory.generatePrivate(private_ks);

    return new KeyPair(publicKey,privateKey);
  }


   /**
   * Decodes a key pair from its binary (non-ASN.1) encoding.
   * @param   key - a byte array that represents the Base64 decoded key.
   * @return  the KeyPair built from the encoded key bytes, not null.
   * @throws  Exception - General Exception, thrown if error during decoding.
   */
  private static KeyPair decode(byte[] key) throws Exception {
    ByteArrayInputStream bis = new ByteArrayInputStream(key);

    KeyFactory kFactory = null;
    PublicKey publicKey = null;
    PrivateKey privateKey = null;
    KeySpec public_ks;
    KeySpec private_ks;

    switch(bis.read() & 0x07) {
    case 3: { // RSA
      kFactory = getCustomKeyFactory("RSA",PROVIDER_KEYFACTORY_RSA); //$NON-NLS-1$

      bis.read();//seq len
      bis.read();//seq len
      byte[] seq = get(bis,2);
      ByteArrayInputStream tmp_bis = new ByteArrayInputStream(seq);

      BigInteger expon = toBigInteger(get(tmp_bis,2));
      BigInteger modulo = toBigInteger(get(tmp_bis,2));
      BigInteger priv = toBigInteger(get(bis,2));

      public_ks = new RSAPublicKeySpec(modulo,expon);
      if (isFull) {
        private_ks = KeyPairToCRTConvertor.toCRTKeySpec(modulo, expon, priv);
      } else {
        private_ks = new RSAPrivateKeySpec(modulo,priv);
      }

      break;
    }

    case 4: { // DH
      kFactory = getCustomKeyFactory("DH","mbs.tls.provider.keyfactory.dh"); //$NON-NLS-1$ //$NON-NLS-2$

      BigInteger pub = toBigInteger(get(bis,2));
      byte[] seq = get(bis,2);

      ByteArrayInputStream tmp_bis = new ByteArrayInputStream(seq);

      BigInteger p = toBigInteger(get(tmp_bis,2));
      BigInteger g = toBigInteger(get(tmp_bis,2));
      BigInteger priv = toBigInteger(get(bis,2));

      public_ks = new DHPublicKeySpec(pub,p,g);
      private_ks = new DHPrivateKeySpec(priv,p,g);

      break;
    }

    case 5: { // DSA

      kFactory = getCustomKeyFactory("DSA",PROVIDER_KEYFACTORY_DSA); //$NON-NLS-1$

      bis.read();//seq len
      bis.read();//seq len
      byte[] seq_a = get(bis,2);// 2 byte: seq length
      ByteArrayInputStream bis_a = new ByteArrayInputStream(seq_a);

      BigInteger p = toBigInteger(get(bis_a,2));

      seq_a = get(bis_a,2);// 2 byte: seq length
      bis_a = new ByteArrayInputStream(seq_a);

      BigInteger q = toBigInteger(get(bis_a,2));
      BigInteger alfa = toBigInteger(get(bis_a,2));
      BigInteger pub = toBigInteger(get(bis_a,2));
      BigInteger priv = toBigInteger(get(bis,2));

      public_ks = new DSAPublicKeySpec(p,q,alfa,pub);
      private_ks = new DSAPrivateKeySpec(priv,q,alfa,pub);

      break;
    }
    default : {
      throw new Exception("Unknown key format!");  //$NON-NLS-1$
    }
    }

    publicKey = kFactory.generatePublic(public_ks);
    privateKey = kFactory.generatePrivate(private_ks);

    return new KeyPair(publicKey,privateKey);

  }


  /**
   * Extracts the Base64 body between the dash-delimited header and footer and decodes it.
   * @param   key - base64 encoded key.
   * @return  base64 decoded key bytes, not null.
   * @throws  Exception - General Exception, thrown if error during decoding.
   */
  private static byte[] read(byte[] key) throws Exception {
    int start = start(key);

    int end = end(key);

    byte[] out = new byte[end-start+1];

    System.arraycopy(key,start,out,0,out.length);

    return Base64.decode(out);
  }


  private static int start(byte[] key) throws Exception {

    int dcount = 0;
    for(int i=0; i < key.length; i++) {
      if (key[i] == '-') {
        dcount++;
      }

      if (dcount == 10)
        return i+1;
    }
    throw new Exception("Wrong BASE64 Structure"); //$NON-NLS-1$
  }

  private static int end(byte[] key) throws Exception {

    int dcount = 0;
    for(int i=key.length -1; i >= 0; i--) {
      if (key[i] == '-') {
        dcount++;
      }

      if (dcount == 10)
        return i-1;
    }
    throw new Exception("Wrong BASE64 Structure"); //$NON-NLS-1$
  }

  private static byte[] get(InputStream bis, int lb) throws IllegalArgumentException {
    byte[] out;
    int len = 0;

    try {
      switch(lb) {
      case 3: len += (bis.read() & 0xFF) << 16; //$FALL-THROUGH$
      case 2: len += (bis.read() & 0xFF) << 8;  //$FALL-THROUGH$
      case 1: len += (bis.read() & 0xFF);       //$FALL-THROUGH$
      }

      if (len == -1)
        throw new IllegalArgumentException();

      out = new byte[len];

      if (len == 0)
        return out;

      if (bis.read(out) < out.length)
        throw new Exception();
    }
    catch(Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }

    return out;
  }

  private static BigInteger toBigInteger(byte bytes[]) {
    byte[] field = new byte[bytes.length+1];
    System.arraycopy(bytes, 0, field, 1, bytes.length);
    return new BigInteger(field);
  }

  /**
   * get custom KeyFactory
   * @param algorithm - String algorithm name; {RSA, DH, DSA}.
   * @param property - String property name for specified algorithm
   * @return KeyFactory - custom {@link KeyFactory} with specific property(if provided, else default).
   * @throws Exception - General Exception, thrown if error.
   */
  private static KeyFactory getCustomKeyFactory(String algorithm, String property) throws Exception {

    if (isFull)
      return KeyFactory.getInstance(algorithm);

    KeyFactory keyFactory = null;
    boolean provided = false;
    final boolean debug = Boolean.getBoolean(DEBUG);
    //get provider property from property service
    String provider = PropertyUtils.getProperty(null, "mbs.tls.provider", null); //$NON-NLS-1$
    if(provider == null) {
      provider = PropertyUtils.getProperty(null, property, null);
    }

    //if custom provider property is specified, then using provider's properties
    if (provider != null) {
      provided = true;
      if (debug)
        System.out.println("[KeyManagerProvider] Trying to get KeyFactory [" + algorithm + "] from provider [" + provider + "]."); //$NON-NLS-1$ //$NON-NLS-2$
      try {
        keyFactory = KeyFactory.getInstance(algorithm, provider);
        if (debug)
          System.out.println("[KeyManagerProvider] Using KeyFactory [" + algorithm + "] from provider [" + keyFactory.getProvider() + "]."); //$NON-NLS-1$ //$NON-NLS-2$
        return keyFactory;
      } catch (Exception e) {
        if (debug) {
          System.out.println("[KeyManagerProvider] Error getting KeyFactory [" + algorithm + "] from provider [" + provider + "] !"); //$NON-NLS-1$ //$NON-NLS-2$
          e.printStackTrace();
        }
      }
    }
    if (debug) {
      if (provided) {
        System.out.println("[KeyManagerProvider] Error geting KeyFactory [" + algorithm + "] from custom provider [" + provider + "], so we'll use default one."); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        System.out.println("[KeyManagerProvider] Using default KeyFactory for " + algorithm + "."); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return KeyFactory.getInstance(algorithm);
  }

  private static class KeyPairToCRTConvertor {

    private static BigInteger TWO = new BigInteger("2");

    public static RSAPrivateCrtKeySpec toCRTKeySpec(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) throws Exception {

      // The CRT form needs p and q, so they are recovered from the exponents
      BigInteger p = guessP(modulus, publicExponent, privateExponent);
      if (p != null) {
        BigInteger q = modulus.divide(p);

        return new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
            p, q, 
            privateExponent.mod(p.subtract(BigInteger.ONE)),  //dP
            privateExponent.mod(q.subtract(BigInteger.ONE)),  //dQ
            q.modInverse(p)); //qInv
      } else {
        throw new Exception("Can't convert key pair to CRT private key. Guess p and q work exhausted without success...");
      }

    }

    static BigInteger guessP(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) throws Exception {
      // ED = 1 mod L
      // N=p*q; L = LCM (p - 1, q - 1); 
      //
      // For the odd bases a = 3, 5, ..., 999 the powers a^t, a^2t, ... mod N are
      // searched for a nontrivial square root of 1, whose neighbour shares a factor with N.

      // Calculate t = (ed - 1 ) / 2 ^r
      // 
      BigInteger mulMinus1 = publicExponent.multiply(privateExponent).subtract(BigInteger.ONE); 
      int i = mulMinus1.getLowestSetBit();
      // r = i 
      BigInteger t = mulMinus1.shiftRight(i);

      BigInteger modMinus1 = modulus.subtract(BigInteger.ONE);

      BigInteger start = new BigInteger("3");

      BigInteger end = new BigInteger("999");

      for (;start.compareTo(end) <= 0; start = start.add(TWO)) {
        BigInteger a = start;

        // b = a^t mod N
        BigInteger b = a.modPow(t, modulus);


        // validate a is acceptable
        if (b .equals(BigInteger.ZERO)) {
          throw new Exception("Bad RSA modul: " + modulus + "! It is " + start + "^i");
        }

        BigInteger gcd = modulus.gcd(b);

        if (!gcd.equals(BigInteger.ONE)) {
          return start;
        }

        if (b.equals(BigInteger.ONE) || b.equals(modMinus1))
          continue;

        for (int dist = i; dist --> 0; ) {
          BigInteger tmp = b;

          b = b.multiply(b).mod(modulus);

          if (b .equals(BigInteger.ONE)) {
            return modulus.gcd(tmp.add(BigInteger.ONE));
          }

          if (b .equals(modMinus1))
            break;
        }
      }

      return null;
    }
  }
}
