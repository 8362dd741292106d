package com.nordenia.level.app.gateway.level;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Makes the HTTP client of the back office calls; https connections use the platform's trusted
 * certificates.
 */
public class MySSLSocketFactory {

    public static HttpClient createMyHttpClient() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, KeyManagementException, UnrecoverableKeyException {
        return new DefaultHttpClient();
    }
}
