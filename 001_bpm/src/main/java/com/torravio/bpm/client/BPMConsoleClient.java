/*
 * Fetches a process definition diagram from a console REST service, logging in through the form
 * login before requesting the image.
 */
package com.torravio.bpm.client;

import java.io.InputStream;
import java.text.MessageFormat;

public class BPMConsoleClient
    extends AbstractHTTPClient
{
    private static final String IMAGE_QUERY = "/rs/process/definition/{0}/image";
    private static final String IMAGE_RESOURCE = "/rs/process/definition/{0}";

    public BPMConsoleClient(String pURL, String pUser, String pPassword)
        throws Exception
    {
        this.password = pPassword;
        this.user = pUser;
        setBaseData(pURL);
        // Runs after setBaseData because the credential scope needs the server and port derived
        // from the URL.
        sendCredentials();
    }

    public InputStream getImage(String pInstance)
        throws Exception
    {
        // Example: "p-1" gives "/rs/process/definition/p-1/image"; the caller must close this
        // client once the stream is read.
        String resource = MessageFormat.format(IMAGE_QUERY, pInstance);
        String resourceImage = MessageFormat.format(IMAGE_RESOURCE, pInstance);
        imageLogin(resourceImage);
        return getData(resource);
    }
}
