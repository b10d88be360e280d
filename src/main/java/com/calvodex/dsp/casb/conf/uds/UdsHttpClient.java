/*
 * Uploads one zip file from the UDS temp directory as the raw body of an HTTP POST and gathers the
 * server's reply into an HttpResult. A caller builds the client with a URL, an upload id and a
 * file name, and may add query parameters, headers and timeouts. It then calls send, which opens
 * the connection, applies the headers and streams the file. Afterwards, formatAndGetHttpResponse
 * reads the status, headers and body and closes the connection. The connection and httpResult are
 * instance state shared by those two calls, so one instance serves one upload.
 */
package com.calvodex.dsp.casb.conf.uds;

import com.calvodex.dsp.casb.comm.AgentHttpClient;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.DeploymentMode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class UdsHttpClient {

    private static final Logger LOGGER = Logger.getLogger("ReportLogger");
    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: 2 minutes to connect and 5
     * minutes to read, unless the setters change them before send.
     */
    private int connectTimeOut = 120000;
    private int readTimeOut = 300000;
    private String fullUrl;
    private String uploadId;
    private String zipFileName;
    private String stringUrl;
    private Map<String, String> parameters = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private HttpURLConnection connection;

    /**
     * Filled by formatAndGetHttpResponse; a responseCode of 0 means no status has been read yet,
     * which lets that method tell a failure before any reply from a failure after one.
     */
    public HttpResult httpResult = new HttpResult();

    public class HttpResult {

        public String agent_version;
        public Boolean isDeleted = Boolean.FALSE;
        public int responseCode = 0;
        public int downloadState = 0;
        public String responseErrText;
        public Map<String, List<String>> responseHeaders;
        public String responseContent;

        @Override
        public String toString() {
            StringBuilder strBldr = new StringBuilder();
            strBldr.append(HttpResult.class.getSimpleName());
            // Only the status code and body go into the text; headers and the other fields are
            // left out.
            strBldr.append(" :: ResponseCode = ").append(responseCode);
            strBldr.append(" :: ResponseContent = ").append(responseContent);
            return strBldr.toString();
        }
    }

    public UdsHttpClient(String url, String uploadId, String zipFileName) {
        fullUrl = url;
        this.uploadId = uploadId;
        this.zipFileName = zipFileName;
    }

    public void addHeader(String headerName, Object headerValue) {
        headers.put(headerName, headerValue.toString());
    }

    public void setConnectTimeOut(int timeOut) {
        connectTimeOut = timeOut;
    }

    public void setReadTimeOut(int timeOut) {
        readTimeOut = timeOut;
    }

    public void addParam(String paramName, Object paramValue) throws Exception {
        paramName = URLEncoder.encode(paramName, "UTF-8");
        paramValue = URLEncoder.encode(paramValue.toString(), "UTF-8");
        if (fullUrl.contains("?")) {
            fullUrl = fullUrl + "&" + paramName + "=" + paramValue;
        } else {
            fullUrl = fullUrl + "?" + paramName + "=" + paramValue;
        }
    }

    /**
     * Called in send before execute, because HttpURLConnection refuses new request properties once
     * opening the output stream has connected it.
     */
    public void setConnHeaders() {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Joins the parameters map into an encoded query string: {k=v, x=y} builds "k=v&x=y&" and the
     * trailing "&" is cut, while an empty map yields "". Pair order follows HashMap iteration and
     * is not fixed.
     */
    public String getParamsString() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        if (!parameters.isEmpty()) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String value = entry.getValue();
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
                result.append(URLEncoder.encode(value, "UTF-8")).append("&");
            }
        }
        String resultString = result.toString();
        return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString;
    }

    /**
     * Returns this so the call can be chained.
     */
    public UdsHttpClient logUrl() {
        LOGGER.log(Level.INFO, "UploadID - {0} :: FileName - {1} :: Http Request : {2}", new Object[]{uploadId, zipFileName, stringUrl});
        return this;
    }

    /**
     * Builds an SSL context whose trust manager accepts every client and server chain without
     * checking it and reports no accepted issuers; send installs its socket factory only when the
     * deployment mode allows it.
     */
    private SSLSocketFactory getInsecureSSLSocketFactory() throws Exception {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            }

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            }

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }};
        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("SSL");
        // Null key managers mean no client certificate is offered.
        sc.init(null, trustAllCerts, new SecureRandom());
        return sc.getSocketFactory();
    }

    /**
     * Accepts every host name, and is installed together with the socket factory above.
     */
    private HostnameVerifier getInsecureHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return true;
            }
        };
    }

    /**
     * Any exception, such as a bad URL, a failed connect or a missing file, is printed and logged
     * here rather than thrown. The caller learns of it only through formatAndGetHttpResponse.
     */
    public void send() {
        try {
            LOGGER.log(Level.INFO, "UDS CALL :: UploadID - {0} :: FileName - {1} ", new String[] {uploadId, zipFileName});
            URL url = new URL(fullUrl);
            connection = new AgentHttpClient(null).getConnection(url);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeOut);
            connection.setReadTimeout(readTimeOut);
            // The casts assume an https URL; a plain http connection throws ClassCastException
            // here, which the catch below logs.
            if (DeploymentMode.canAddInsecureFactory(AgentProperty.conf())) {
                ((HttpsURLConnection) connection).setHostnameVerifier(getInsecureHostnameVerifier());
                ((HttpsURLConnection) connection).setSSLSocketFactory(getInsecureSSLSocketFactory());
            }
            setConnHeaders();
            // execute only sends the body; the status is read later, in formatAndGetHttpResponse.
            execute();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "UploadID - {0} :: FileName - {1} :: Http error msg : {2}", new Object[] {uploadId, zipFileName, e.getMessage()});
        }
    }

    public void logResponseCode(int code) {
        // Netty maps the numeric code to a status carrying its reason phrase, for example 404 to
        // "Not Found".
        HttpResponseStatus status = HttpResponseStatus.valueOf(code);
        LOGGER.log(Level.INFO, "UploadID - {0} :: FileName - {1} :: Http error  :: {2} - {3}", new Object[] {uploadId, zipFileName, status.code(), status.reasonPhrase()});
    }

    /**
     * The body is the raw bytes of CasbPath.udsZipTemp/zipFileName. setDoOutput(true) must come
     * before getOutputStream, or the stream cannot be opened. Try-with-resources closes both
     * streams even when a read or write fails.
     */
    private void execute() throws IOException {
        connection.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream()); FileInputStream in = new FileInputStream(new File(CasbPath.udsZipTemp + File.separator + zipFileName));) {
            connection.setInstanceFollowRedirects(false);
            byte buffer[] = new byte[10240];
            // read returns -1 only at end of file; a short final chunk, say 300 bytes, is written
            // with exactly that length.
            for (int len; (len = in.read(buffer)) != -1;) {
                out.write(buffer, 0, len);
            }
            out.flush();
        }
    }

    /**
     * getResponseCode waits for the server's reply to the streamed body. The body is read only
     * below 400, because getInputStream throws for error statuses.
     */
    private HttpResult getResponse() throws IOException {
        httpResult.responseCode = connection.getResponseCode();
        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        httpResult.responseHeaders = responseHeaders;
        if (httpResult.responseCode < 400) {
            String responseContent = readResponseContent(connection);
            httpResult.responseContent = responseContent;
        }
        return httpResult;
    }

    /**
     * Lines are appended with no separator, so a body of "a\nb" becomes "ab"; the bytes are
     * decoded with the platform default charset.
     */
    private String readResponseContent(HttpURLConnection connection) throws IOException {
        StringBuilder content = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();
        return content.toString();
    }

    /**
     * Call once after send. responseCode starts at 0, so the first call always reads the response.
     * If reading fails before any code is known, 500 is recorded; otherwise the server's code
     * stays and only the error text is added.
     */
    public HttpResult formatAndGetHttpResponse() {
        try {
            if (httpResult.responseCode < 400) {
                getResponse();
            }
        } catch (Exception e) {
            if (httpResult.responseCode == 0) {
                httpResult.responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            httpResult.responseErrText = "Internal Agent Error";
            LOGGER.log(Level.INFO, "UploadID - {0} :: FileName - {1} :: Http error msg : {2}", new Object[] {uploadId, zipFileName, e.getMessage()});
        } finally {
            // connection is still null when send failed before opening it, for example on a
            // malformed URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the disconnect, with either the server's code or the 500 set above.
        if (httpResult.responseCode >= 400) {
            logResponseCode(httpResult.responseCode);
        }
        LOGGER.log(Level.INFO, "UploadID - {0} :: FileName - {1} :: Http responseMap : {2}", new Object[] {uploadId, zipFileName, httpResult});
        return httpResult;
    }
}
