/*
 * Wraps Apache HttpClient for one-shot GET and POST calls that return the response body either
 * parsed as a Jackson JsonNode or as a UTF-8 string. Each public entry point follows the same
 * path. createUriBuilder turns the URL and an optional map into a URI with query parameters, then
 * createGet or createPost wraps it in a request with headers and an optional body, and one of the
 * execute methods sends it. The execute methods build a fresh client per call, either plain or
 * with basic credentials from getHttpClient, and close the response and the client before
 * returning. Nothing is shared between calls, and failures are logged and surface as a null result
 * rather than an exception.
 */
package org.jalvelio.commons.httpclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; the logger is its single field, so concurrent callers share nothing
 * else.
 */
public class HttpClientHelper {

    private static final Logger log = LoggerFactory.getLogger(HttpClientHelper.class);

    /**
     * Sends a GET with no query parameters and parses the reply as JSON; the result is null if
     * sending, reading or parsing fails.
     */
    public static JsonNode get(String url) {
        URIBuilder uriBuilder = createUriBuilder(url, null);
        HttpGet httpGet = createGet(uriBuilder);
        return executeRequest(httpGet);
    }

    public static String getAsString(String url) {
        URIBuilder uriBuilder = createUriBuilder(url, null);
        HttpGet httpGet = createGet(uriBuilder);
        return executeRequestAsString(httpGet);
    }

    /**
     * Same as getAsString(url), but the client comes from getHttpClient, so these credentials
     * answer an authentication challenge from any host or realm.
     */
    public static String getAsString(String url,String userName,String password) {
        URIBuilder uriBuilder = createUriBuilder(url, null);
        HttpGet httpGet = createGet(uriBuilder);
        return executeRequestAsString(httpGet,userName,password);
    }

    public static JsonNode get(String url, Map<String, String> parameterMap) {
        URIBuilder uriBuilder = createUriBuilder(url, parameterMap);
        HttpGet httpGet = createGet(uriBuilder);
        return executeRequest(httpGet);
    }

    public static JsonNode get(String url, Map<String, String> parameterMap, String userName, String password) {
        URIBuilder uriBuilder = createUriBuilder(url, parameterMap);
        HttpGet httpGet = createGet(uriBuilder);
        return executeRequest(httpGet, userName, password);
    }


    /**
     * Sends a POST with no body, although createPost still declares a JSON Content-Type and Accept
     * header.
     */
    public static JsonNode post(String url) {
        URIBuilder uriBuilder = createUriBuilder(url, null);
        HttpPost httpPost = createPost(uriBuilder);
        return executeRequest(httpPost);
    }

    public static JsonNode post(String url, String userName, String password) {
        URIBuilder uriBuilder = createUriBuilder(url, null);
        HttpPost httpPost = createPost(uriBuilder);
        return executeRequest(httpPost, userName, password);
    }

    /**
     * The parameters travel in the query string, not the body; post2 is the variant that sends
     * them as a form body.
     */
    public static JsonNode post(String url, Map<String, String> parameterMap) {
        URIBuilder uriBuilder = createUriBuilder(url, parameterMap);
        HttpPost httpPost = createPost(uriBuilder);
        return executeRequest(httpPost);
    }

    /**
     * Sends the map as a UTF-8 application/x-www-form-urlencoded body to the raw url, bypassing
     * URIBuilder and the JSON headers createPost adds. Unlike the other entry points, a failure
     * while building the body is thrown as a RuntimeException instead of logged, and a null map
     * ends up there too.
     */
    public static JsonNode post2(String url, Map<String, String> parameterMap) {
        HttpPost httpPost = new HttpPost(url);
        try {
            List<NameValuePair> formParams = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                formParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // The charset-name constructor declares the checked UnsupportedEncodingException,
            // which is why this block sits inside try.
            httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return executeRequest(httpPost);
    }

    public static JsonNode post(String url, Map<String, String> parameterMap, String userName, String password) {
        URIBuilder uriBuilder = createUriBuilder(url, parameterMap);
        HttpPost httpPost = createPost(uriBuilder);
        return executeRequest(httpPost, userName, password);
    }

    /**
     * The body goes out as a UTF-8 JSON entity while the map still goes into the query string.
     */
    public static JsonNode post(String url, Map<String, String> parameterMap, String body) {
        URIBuilder uriBuilder = createUriBuilder(url, parameterMap);
        StringEntity stringEntity = createStringEntity(body);
        HttpPost httpPost = createPost(uriBuilder, stringEntity);
        return executeRequest(httpPost);
    }

    public static JsonNode post(String url, Map<String, String> parameterMap, String body, String userName, String password) {
        URIBuilder uriBuilder = createUriBuilder(url, parameterMap);
        StringEntity stringEntity = createStringEntity(body);
        HttpPost httpPost = createPost(uriBuilder, stringEntity);
        return executeRequest(httpPost, userName, password);
    }

    /**
     * Parameters are added with addParameter, so any already present in url are kept and a
     * repeated name appears twice. If url cannot be parsed, the error is only logged and null is
     * returned.
     */
    public static URIBuilder createUriBuilder(String url, Map<String, String> parameterMap) {
        URIBuilder uriBuilder = null;
        try {
            uriBuilder = new URIBuilder(url);
            if (parameterMap != null) {
                for (String parameter : parameterMap.keySet()) {
                    uriBuilder.addParameter(parameter, parameterMap.get(parameter));
                }
            }
        } catch (Exception e) {
            log.error("Error building uri", e);
        }
        return uriBuilder;
    }

    public static HttpGet createGet(URIBuilder uriBuilder) {
        // toString renders the built URI, with the added parameters encoded into its query string.
        HttpGet httpGet = new HttpGet(uriBuilder.toString());
        return httpGet;
    }

    public static HttpPost createPost(URIBuilder uriBuilder) {
        HttpPost httpPost = new HttpPost(uriBuilder.toString());
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");
        return httpPost;
    }

    public static HttpPost createPost(URIBuilder uriBuilder, HttpEntity httpEntity) {
        HttpPost httpPost = new HttpPost(uriBuilder.toString());
        // HttpClient's content interceptor adds an entity's own content type only when the request
        // has no Content-Type header. So this header, not the entity's text/json, is what is sent.
        httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
        httpPost.setHeader("Accept", "application/json");
        httpPost.setEntity(httpEntity);
        return httpPost;
    }

    /**
     * Wraps the JSON text as UTF-8 bytes. If construction fails, for example on null text, the
     * error is logged together with the text and null is returned, leaving the POST without a
     * body.
     */
    public static StringEntity createStringEntity(String json) {
        StringEntity httpEntity = null;
        try {
            httpEntity = new StringEntity(json, Charset.forName("utf-8"));
            httpEntity.setContentType("text/json");
        } catch (Exception e) {
            log.error("Error translation json to http client entity " + json, e);
        }
        return httpEntity;
    }

    /**
     * Opens a default client, sends the request and streams the entity into ObjectMapper.readTree.
     * Errors while reading, including a reply with no entity, are logged and leave the result
     * null. The inner finally closes the response before the outer finally closes the client, so
     * the connection is released even when parsing fails.
     */
    public static JsonNode executeRequest(HttpUriRequest httpRequest) {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode bodyNode = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = httpclient.execute(httpRequest);
            try {
                InputStream responseContent = response.getEntity().getContent();
                bodyNode = objectMapper.readTree(responseContent);
            } catch (Exception e) {
                log.error("Error consuming response from uri " + httpRequest.getURI(), e);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Reached when execute itself fails, such as a refused connection or an unresolvable
            // host; the caller then gets null.
            log.error("Error executing request to uri " + httpRequest.getURI(), e);

        } finally {
            try {
                httpclient.close();
            } catch (Exception e) {
                log.error("Error closing http client instance", e);
            }
        }
        return bodyNode;
    }

    /**
     * Follows the same flow as executeRequest(HttpUriRequest), but the client comes from
     * getHttpClient and carries the credentials and that method's SSL setup.
     */
    public static JsonNode executeRequest(HttpUriRequest httpRequest, String userName, String password) {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode bodyNode = null;
        CloseableHttpClient httpclient = getHttpClient(userName, password);
        try {
            CloseableHttpResponse response = httpclient.execute(httpRequest);
            try {
                InputStream responseContent = response.getEntity().getContent();
                bodyNode = objectMapper.readTree(responseContent);
            } catch (Exception e) {
                log.error("Error consuming response from uri " + httpRequest.getURI(), e);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            log.error("Error executing request to uri " + httpRequest.getURI(), e);

        } finally {
            try {
                httpclient.close();
            } catch (Exception e) {
                log.error("Error closing http client instance", e);
            }
        }
        return bodyNode;
    }

    /**
     * EntityUtils.toString uses the charset declared by the response and falls back to UTF-8 only
     * when none is given. An absent entity leaves the result null without logging an error.
     */
    public static String executeRequestAsString(HttpUriRequest httpRequest) {
        String strResponse = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = httpclient.execute(httpRequest);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    strResponse = EntityUtils.toString(entity, Charset.forName("utf-8"));
                }

            } catch (Exception e) {
                log.error("Error consuming response from uri " + httpRequest.getURI(), e);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            log.error("Error executing request to uri " + httpRequest.getURI(), e);

        } finally {
            try {
                httpclient.close();
            } catch (Exception e) {
                log.error("Error closing http client instance", e);
            }
        }
        return strResponse;
    }

    public static String executeRequestAsString(HttpUriRequest httpRequest, String userName, String password) {
        String strResponse = null;
        CloseableHttpClient httpclient = getHttpClient(userName, password);
        try {
            CloseableHttpResponse response = httpclient.execute(httpRequest);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    strResponse = EntityUtils.toString(entity, Charset.forName("utf-8"));
                    // Only this credentialed variant echoes the body to standard output; the other
                    // string variant just returns it.
                    System.out.println(strResponse);
                }
            } catch (Exception e) {
                log.error("Error consuming response from uri " + httpRequest.getURI(), e);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            log.error("Error executing request to uri " + httpRequest.getURI(), e);

        } finally {
            try {
                httpclient.close();
            } catch (Exception e) {
                log.error("Error closing http client instance", e);
            }
        }
        return strResponse;
    }


    /**
     * Builds a new client for each call, whose credentials provider gives the same user name and
     * password to any host, port and realm that challenges. If the SSL context cannot be built, a
     * warning is logged and the builder keeps its default socket factory.
     */
    private static CloseableHttpClient getHttpClient(String userName, String password) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
        SSLConnectionSocketFactory sslsf = null;
        try {
            // Accepts self-signed certificates and skips host name verification
            SSLContextBuilder builder = new SSLContextBuilder();
            builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            sslsf = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            log.warn("Could not configure HTTP client to use SSL", e);
        }
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        if (sslsf != null) {
            httpClientBuilder.setSSLSocketFactory(sslsf);
        }
        return httpClientBuilder.build();
    }

    /**
     * Manual run that posts an empty SOAP-style body with two query parameters through
     * executeRequestAsString and logs the returned text.
     */
    public static void main(String[] args) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder("");
        Map<String,String> parameterMap = new HashMap<>();
        parameterMap.put("app_id","<APP_ID>");
        parameterMap.put("app_secret","<APP_SECRET>");
        if (parameterMap != null) {
            for (String parameter : parameterMap.keySet()) {
                uriBuilder.addParameter(parameter, parameterMap.get(parameter));
            }
        }
        String soap = "";
        HttpPost httpPost = new HttpPost(uriBuilder.toString());
        // This explicit text/xml header is what goes out, because HttpClient applies the entity's
        // text/json type only when no Content-Type header is set.
        httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("SOAPAction","");
        StringEntity httpEntity = new StringEntity(soap, Charset.forName("utf-8"));
        httpEntity.setContentType("text/json");
        httpPost.setEntity(httpEntity);
        log.info(HttpClientHelper.executeRequestAsString(httpPost));

    }

}
