/*
 * Checks Name, built from DER-encoded X.500 names. getName must render the attributes in reverse
 * of their encoded order, using E, UID and DC for those types, and must print values of unknown
 * types as '#' followed by their DER in hex. toString must give "server" for the test subject.
 * equals must compare against an X500Principal attribute by attribute, keeping repeated types
 * apart.
 */
package com.zalnoren.mbs.impl.services.ssl.util.x500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class NameTest {

  @Test
  public void namesDomainComponentsAndUserIds() throws Exception {
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(getClass().getResourceAsStream("/server.pem"));
    // subject /DC=org/DC=example/UID=server/CN=localhost/emailAddress=server@example.org
    Name name = new Name(cert.getSubjectX500Principal().getEncoded());
    assertEquals("E=server@example.org,CN=localhost,UID=server,DC=example,DC=org", name.getName());
    assertEquals("server", name.toString());
  }

  @Test
  public void printsValuesOfUnknownTypesAsTheirDerInHex() throws Exception {
    // a UTF8String "ab" and a BMPString "ab"
    String dn = "CN=x,1.2.3.4=#0c026162,1.2.3.5=#1e0400610062";
    // A round trip: the string parsed by X500Principal, encoded, and rendered by Name must come
    // back exactly as it was.
    assertEquals(dn, new Name(new X500Principal(dn).getEncoded()).getName());
  }

  @Test
  public void equalsTellsRepeatedTypesApart() throws Exception {
    Name name = new Name(new X500Principal("CN=x,OU=a,OU=b").getEncoded());
    assertTrue(name.equals(new X500Principal("CN=x,OU=a,OU=b")));
    // Changing only one of the two OU values must make the names unequal, so equals cannot look at
    // just one value per type.
    assertFalse(name.equals(new X500Principal("CN=x,OU=c,OU=b")));
  }
}
