/*
 * An event map holding only the certificate subject's distinguished name, under "subject".
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

class CertificateEvent extends HashMap<String, Object>
{
    CertificateEvent(X509Certificate certificate)
    {
        put("subject", certificate.getSubjectX500Principal().getName());
    }
}
