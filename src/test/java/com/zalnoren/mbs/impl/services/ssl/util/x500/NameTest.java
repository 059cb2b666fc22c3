package com.zalnoren.mbs.impl.services.ssl.util.x500;

import static org.junit.Assert.assertEquals;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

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
}
