/*
 * Base for HTTP clients built on Commons HttpClient that keep one current request at a time
 * against a base URL. setBaseData must run first: it stores the URL and derives the host and port
 * that sendCredentials uses to register credentials on the shared client. getData and postData
 * release the previous method before replacing it, and close releases the last one, so a returned
 * stream can be read only until the next request or close.
 */
package com.torravio.bpm.client;

import com.torravio.common.FileHelper;

import java.io.Closeable;
import java.io.InputStream;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public abstract class AbstractHTTPClient
    implements Closeable
{

    
    protected HttpClient client = new HttpClient();
    /**
     * The one request in flight; its connection backs any stream returned by executeMethod until
     * it is released.
     */
    protected HttpMethod method = null;
    
    protected String server;
    protected String user;
    protected int port;
    protected String password;
    protected String baseURL;

    public void close()
    {
        if (this.method != null)
        {
            this.method.releaseConnection();
        }
    }

    
    private InputStream executeMethod() throws Exception{
        this.method.setDoAuthentication(true);
        // setDoAuthentication lets the client answer an authentication challenge with the
        // credentials registered by sendCredentials; any status other than 200 becomes an
        // exception.
        int statusCode = this.client.executeMethod(this.method);
        if (statusCode != HttpStatus.SC_OK)
        {
            throw new Exception("Error en la llamada al Servidor: " + statusCode);
        } 
        return this.method.getResponseBodyAsStream();
    }
    
    protected InputStream getData(String pResource)
        throws Exception
    {
        close();
        String url = this.baseURL + pResource;
        this.method = new GetMethod(url);
        return executeMethod();
    }

    protected InputStream postData(String pResource)
        throws Exception
    {
        close();
        String url = this.baseURL + pResource;
        this.method = new PostMethod(url);
        return executeMethod();
    }

    protected void sendCredentials()
        throws Exception
    {
        Credentials defaultcreds = new UsernamePasswordCredentials(this.user, this.password);
        this.client.getState().setCredentials(new AuthScope(this.server, this.port), defaultcreds);
    }
    
    protected void imageLogin(String pResource)
        throws Exception
    {
        // Posts the user and password as form fields to the resource path plus j_security_check,
        // on the same HttpClient that later requests use.
        String url = this.baseURL + pResource + "/j_security_check";
        PostMethod post = new PostMethod(url);
        post.addParameter("j_username", this.user);
        post.addParameter("j_password", this.password);
        this.method = post;
        InputStream in = executeMethod ();
        FileHelper.readStream(in);
    }

    protected void setBaseData(String pBaseURL)
    {
        this.baseURL = pBaseURL;
        String aux = (baseURL.replaceAll("http://", "")).replaceAll("https://", "");
        if (aux.indexOf('/') > 0)
        {
            aux = aux.substring(0, aux.indexOf('/'));
        }

        if (aux.indexOf(':') > 0)
        {
            this.server = aux.substring(0, aux.indexOf(':'));
            this.port = Integer.parseInt(aux.substring(aux.indexOf(':') + 1));
        }
        else
        {
            // With no explicit port, the default comes from the scheme: 443 for https, otherwise
            // 80.
            this.port = this.baseURL.startsWith("https://") ? 443 : 80;
            this.server = aux;
        }
    }
}
