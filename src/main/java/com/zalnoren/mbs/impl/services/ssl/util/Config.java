/*
 * Gathers the TLS settings for one service instance: cipher suite lists, compression methods,
 * trust flags, the ban period and ban table, proxy settings and per-algorithm provider names. The
 * constructor reads each value from the optional dictionary first, then from PropertyUtils, and
 * otherwise uses a fixed default, so most fields are set once construction ends. Proxy fields are
 * filled only after loadProxyProperties is called. getSocketTimeout and getCipherAlgName look
 * their values up again on every call.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.util.common.PropertyUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Config {
  /**
   * These keys serve both as dictionary keys and as property names. The compression and ban-table
   * keys are read only from the dictionary, as a byte[] and a Dictionary. The socket timeout and
   * proxy keys are read only through PropertyUtils.
   */
  public static final String SUPPORTED_COMPRESSIONS = "mbs.tls.compress";
  public static final String BANTIME = "mbs.tls.bantime";
  public static final String BANTABLE = "mbs.tls.bantable";
  public static final String SERVER_TRUSTS_ALL = "mbs.tls.servtrustall";
  public static final String CLIENT_TRUSTS_ALL = "mbs.tls.clnttrustall";
  public static final String CLIENT_ACCEPT_ANON= "mbs.tls.client.accept.anon";
  public static final String SOCKET_TIMEOUT_OVERWRITE = "mbs.tls.socket.timeout";
  public static final String PROXY_HOST = "mbs.tls.proxy.host";
  public static final String PROXY_PORT = "mbs.tls.proxy.port";
  public static final String PROXY_BYPASS_ADDRESSES = "mbs.tls.proxy.bypass";

  public static final String PROVIDER_ALL_CRYPT = "mbs.tls.provider";
  public static final String PROVIDER_CIPHER_RSA = "mbs.tls.provider.rsa";
  public static final String PROVIDER_CIPHER_RC4 = "mbs.tls.provider.rc4";
  public static final String PROVIDER_CIPHER_DES = "mbs.tls.provider.des";
  public static final String PROVIDER_CIPHER_3DES = "mbs.tls.provider.3des";
  public static final String PROVIDER_CIPHER_AES = "mbs.tls.provider.aes";
  public static final String PROVIDER_CERTIFICATE_X509 = "mbs.tls.provider.x509";
  public static final String PROVIDER_MESSAGEDIGEST_MD5 = "mbs.tls.provider.md.md5";
  public static final String PROVIDER_MESSAGEDIGEST_SHA1 = "mbs.tls.provider.md.sha1";
  public static final String PROVIDER_SIGN_RSA = "mbs.tls.provider.sign.rsa";
  public static final String PROVIDER_KEYFACTORY_RSA = "mbs.tls.provider.keyfactory.rsa";
  public static final String PROVIDER_KEYFACTORY_DH = "mbs.tls.provider.keyfactory.dh";
  public static final String PROVIDER_KEYFACTORY_DSA = "mbs.tls.provider.keyfactory.dsa";
  public static final String PROVIDER_KEYPAIRGENERATOR_RSA = "mbs.tls.provider.keypairgenerator.rsa";
  public static final String PROVIDER_KEYPAIRGENERATOR_DH = "mbs.tls.provider.keypairgenerator.dh";
    
  /**
   * Not null after construction: it is the Dictionary stored under BANTABLE, or else a new empty
   * Hashtable.
   */
  public Dictionary connections;

  /**
   * These are two-byte suite codes, and the same pairs appear under TLS_RSA_ names in Constants;
   * for example, RC4_128_MD5 {0, 4} matches TLS_RSA_WITH_RC4_128_MD5.
   */
  public static final byte[] NULL_MD5 = {0, 1};
  public static final byte[] NULL_SHA =  {0, 2};
  
  public static final byte[] EXPORT_WITH_RC4_40_MD5 = {0, 3};
  public static final byte[] RC4_128_MD5 = {0, 4};
  public static final byte[] RC4_128_SHA = {0, 5};
  public static final byte[] EXPORT_WITH_DES40_CBC_SHA =  {0, 8};
  public static final byte[] DES_CBC_SHA = {0, 9};
  public static final byte[] _3DES_EDE_CBC_SHA = {0, 10};
  
  public static final byte[] EXPORT1024_WITH_DES_56_CBC_SHA = {0, 98};
  public static final byte[] EXPORT1024_WITH_RC4_56_SHA = {0, 100};
  
  public static final byte[] AES_128_CBC_SHA = {0, 47};
  public static final byte[] AES_256_CBC_SHA = {0, 53};

  /**
   * Ten suites are flattened into 20 bytes, two per suite with the high byte first, and each
   * instance gets its own array. The server list puts the two AES suites before the two EXPORT1024
   * suites, while the client list puts them after.
   */
  public byte[] serverCipherSuiteList = {RC4_128_MD5[0], RC4_128_MD5[1],
          RC4_128_SHA[0], RC4_128_SHA[1],
          DES_CBC_SHA[0], DES_CBC_SHA[1],
          _3DES_EDE_CBC_SHA[0], _3DES_EDE_CBC_SHA[1],
          AES_128_CBC_SHA[0], AES_128_CBC_SHA[1],
          AES_256_CBC_SHA[0], AES_256_CBC_SHA[1],
          EXPORT1024_WITH_DES_56_CBC_SHA[0], EXPORT1024_WITH_DES_56_CBC_SHA[1],
          EXPORT1024_WITH_RC4_56_SHA[0], EXPORT1024_WITH_RC4_56_SHA[1],
          EXPORT_WITH_RC4_40_MD5[0], EXPORT_WITH_RC4_40_MD5[1],
          EXPORT_WITH_DES40_CBC_SHA[0], EXPORT_WITH_DES40_CBC_SHA[1]
  };

  public byte[] clientCipherSuiteList = {RC4_128_MD5[0], RC4_128_MD5[1],
          RC4_128_SHA[0], RC4_128_SHA[1],
          DES_CBC_SHA[0], DES_CBC_SHA[1],
          _3DES_EDE_CBC_SHA[0], _3DES_EDE_CBC_SHA[1],
          EXPORT1024_WITH_DES_56_CBC_SHA[0], EXPORT1024_WITH_DES_56_CBC_SHA[1],
          EXPORT1024_WITH_RC4_56_SHA[0], EXPORT1024_WITH_RC4_56_SHA[1],
          AES_128_CBC_SHA[0], AES_128_CBC_SHA[1],
          AES_256_CBC_SHA[0], AES_256_CBC_SHA[1],
          EXPORT_WITH_RC4_40_MD5[0], EXPORT_WITH_RC4_40_MD5[1],          
          EXPORT_WITH_DES40_CBC_SHA[0], EXPORT_WITH_DES40_CBC_SHA[1]
  };

  /**
   * A single element, 0 by Java default, kept unless the dictionary supplies a byte[] under
   * SUPPORTED_COMPRESSIONS.
   */
  public byte[] compressionMethodList = new byte[1];

  /**
   * The constructor overwrites these initial values, and its fallback for both trust flags is
   * false.
   */
  public boolean serverTrustsAll = true;
  public boolean clientTrustsAll = true;
  public boolean clientAcceptAnon = false;  //  anonymous cipher suites
  /**
   * Filled by an int lookup, so a property value beyond int range throws NumberFormatException
   * even though the field is long.
   */
  public long banPeriod;
  /**
   * Nothing in this class changes it, and getSocketTimeout does not read it.
   */
  public int timeout = 1800;
  
  // Proxy setup
  public String proxyHost;
  /**
   * Stays 0 until loadProxyProperties finds both a host and a port.
   */
  public int proxyPort;
  /**
   * Null until loadProxyProperties finds a bypass setting; an empty setting gives a zero-length
   * array.
   */
  public String[] skipProxyHosts;

  // providers
  public String providerAllCrypt;
  /**
   * These fields and providerAllCrypt are null when neither the dictionary nor PropertyUtils
   * supplies a value.
   */
  public String rsaProvider;
  public String rc4Provider;
  public String desProvider;
  public String des3Provider;
  public String aesProvider;
  public String md5Provider;
  public String sha1Provider;
  public String x509CertProvider;
  public String rsaSignProvider;
  public String rsaKeyFactoryProvider;
  public String dsaKeyFactoryProvider;
  public String dhKeyFactoryProvider;
  public String rsaKeyPairGeneratorProvider;
  public String dhKeyPairGeneratorProvider;

  public Config() {
    // With no dictionary, props stays null, so every setting comes from PropertyUtils or a
    // default.
    this(null);

  }

  public Config(Dictionary config) {
    super();
    if (config != null) {
      this.props = config;
      // The cast throws ClassCastException if the entry is not a byte[]; a missing entry keeps the
      // one-element default.
      byte[] compressMethodList = (byte[]) config.get(SUPPORTED_COMPRESSIONS);
      if (compressMethodList != null) {
        compressionMethodList = compressMethodList;
      }
    }
    // load user settings
    serverTrustsAll=getBoolProperty(SERVER_TRUSTS_ALL, config, false);

    // Dictionary entries for these flags must be Boolean objects, because string forms are read
    // only through PropertyUtils.
    clientTrustsAll=getBoolProperty(CLIENT_TRUSTS_ALL, config, false);
    clientAcceptAnon = getBoolProperty(CLIENT_ACCEPT_ANON,config,false);
    // A BANTIME entry must be an Integer; with no entry and no property, the period is 0.
    banPeriod=getIntProperty(BANTIME, config, 0);
    if (config!=null) {
      // The cast throws ClassCastException if the entry is not a Dictionary.
      connections = (Dictionary)config.get(BANTABLE);
    }
    if (connections==null) { // not set
      connections = new Hashtable();
    }
    // There is no fallback between these lookups, so an unset per-algorithm name stays null even
    // when providerAllCrypt is set.
    providerAllCrypt = getProperty(PROVIDER_ALL_CRYPT, config, null);
    rsaProvider = getProperty(PROVIDER_CIPHER_RSA, config, null);
    rc4Provider = getProperty(PROVIDER_CIPHER_RC4, config, null);
    desProvider = getProperty(PROVIDER_CIPHER_DES, config, null);
    des3Provider = getProperty(PROVIDER_CIPHER_3DES, config, null);
    aesProvider = getProperty(PROVIDER_CIPHER_AES, config, null);
    md5Provider = getProperty(PROVIDER_MESSAGEDIGEST_MD5, config, null);
    sha1Provider = getProperty(PROVIDER_MESSAGEDIGEST_SHA1, config, null);
    x509CertProvider = getProperty(PROVIDER_CERTIFICATE_X509, config, null);
    rsaSignProvider =getProperty(PROVIDER_SIGN_RSA, config, null);
    rsaKeyFactoryProvider =getProperty(PROVIDER_KEYFACTORY_RSA, config, null);
    dsaKeyFactoryProvider =getProperty(PROVIDER_KEYFACTORY_DSA, config, null);
    dhKeyFactoryProvider =getProperty(PROVIDER_KEYFACTORY_DH, config, null);
    rsaKeyPairGeneratorProvider =getProperty(PROVIDER_KEYPAIRGENERATOR_RSA, config, null);
    dhKeyPairGeneratorProvider =getProperty(PROVIDER_KEYPAIRGENERATOR_DH, config, null);    
  }
  
  public int getSocketTimeout() {
    try {
      // The property is read on each call; when it is missing the default "-1" parses to -1.
      return Integer.parseInt(PropertyUtils.getProperty(null, SOCKET_TIMEOUT_OVERWRITE, "-1"));
    }
    catch (Exception e) {
      //  ignore
    }
    // Reached only when parsing throws, for example on "30s", so any unparsable value also gives
    // -1.
    return -1;
  }
  
  /**
   * Holds the constructor's dictionary, or null; after construction only getCipherAlgName reads
   * it.
   */
  private Dictionary props;
  
  /**
   * Get a canonical name for specified algorithm class,
   * which is either mapped in the configuration dictionary or read from a property
   */
  public String getCipherAlgName(String name) {
    // Lookup order is the dictionary entry, then the alias property for the name, then the name
    // itself. An empty string at either step counts as missing, so "RC4" with no mapping returns
    // "RC4".
    String cipherAlgName = null;
    if (props != null) {
      // A non-String entry under this key throws ClassCastException.
      cipherAlgName = (String) props.get(name);
    }
    if (cipherAlgName == null || cipherAlgName.length() == 0) {
      cipherAlgName = PropertyUtils.getProperty(null,
                                                "mbs.tls.cipherAlgNameAlias." + name,
                                                null);
    }
    if (cipherAlgName == null || cipherAlgName.length() == 0) {
      cipherAlgName = name;
    }
    return cipherAlgName;
    
  }
    
  public void loadProxyProperties() {
    // The module keys take precedence over the standard http.proxyHost and http.proxyPort
    // properties, and host and port are each looked up on their own.
    proxyHost = PropertyUtils.getProperty(null, PROXY_HOST, null);
    if (proxyHost == null) {
      proxyHost = PropertyUtils.getProperty(null, "http.proxyHost", null);
    }
    String port = PropertyUtils.getProperty(null, PROXY_PORT, null);
    if (port == null) {
      port = PropertyUtils.getProperty(null, "http.proxyPort", null);
    }
    // The port is parsed only when a host was also found; a non-numeric port throws
    // NumberFormatException out of this method.
    if (proxyHost != null && port != null) {
      proxyPort = Integer.parseInt(port);
    }

    String nonProxyHosts = PropertyUtils.getProperty(null, PROXY_BYPASS_ADDRESSES, null);
    // The module key splits on ';', so "a;b" gives {"a", "b"}, and StringTokenizer drops empty
    // tokens. countTokens is taken before the loop, so the array fits exactly the tokens consumed.
    if (nonProxyHosts != null) {
      StringTokenizer st = new StringTokenizer(nonProxyHosts, ";");
      skipProxyHosts = new String[st.countTokens()];
      for (int i = 0; st.hasMoreTokens(); i++) {
        skipProxyHosts[i] = st.nextToken();
      }
    } else {
      // Reached only when the module key is absent, and splits on '|'; if this key is also absent,
      // skipProxyHosts keeps its earlier value.
      nonProxyHosts = PropertyUtils.getProperty(null, "http.nonProxyHosts", null);
      if (nonProxyHosts != null) {
        StringTokenizer st = new StringTokenizer(nonProxyHosts, "|");
        skipProxyHosts = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();) {
          skipProxyHosts[i++] = st.nextToken();
        }
      }
    }
  }

  private String getProperty(String propName, Dictionary props, String _default) {
    // The entry is cast to String, so a non-String entry throws instead of falling back. A null
    // result, from no dictionary or no entry, goes on to PropertyUtils.
    String value = props == null ? null : (String) props.get(propName);
    if(value == null) {
      value = PropertyUtils.getProperty(null, propName, null);
    }
    return value == null ? _default : value;
  }

  private int getIntProperty(String propName, Dictionary props, int _default) {
    // Dictionary entries must be Integer. Property text goes through Integer.parseInt, so "10"
    // gives 10 and "ten" throws NumberFormatException out of the constructor.
    Integer value = props == null ? null : (Integer) props.get(propName);
    if(value == null) {
      String str = PropertyUtils.getProperty(null, propName, null);
      return str == null ? _default : Integer.parseInt(str);
    }
    return value.intValue();
  }

  private boolean getBoolProperty(String propName, Dictionary props, boolean _default) {
    // Dictionary entries must be Boolean. Property text goes through Boolean.valueOf, so "TRUE"
    // gives true while "yes" and "1" give false.
    Boolean value = props == null ? null : (Boolean) props.get(propName);
    if(value == null) {
      String str = PropertyUtils.getProperty(null, propName, null);
      return str == null ? _default : Boolean.valueOf(str).booleanValue();
    }
    return value.booleanValue();
  }
}
