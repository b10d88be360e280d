/*
 * Builds form-encoded POST requests to the configured server and reads back the status, headers,
 * and either the body text or a downloaded file. A caller constructs the client with a relative
 * path, adds headers and parameters, and calls send, which opens the connection and writes the
 * body. It then calls formatAndGetHttpResponse or downloadFile, which read the response into the
 * shared httpResult and disconnect. Both depend on the connection field that send sets, so without
 * send they end in an error result. When a proxy host is configured, connections go through an
 * HTTP proxy, and a JVM-wide authenticator is installed on first use.
 */
package com.calvodex.dsp.casb.comm;

import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.DeploymentMode;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

public class AgentHttpClient {

    private static final Logger LOGGER = Logger.getLogger("CommLogger");
    /**
     * Static, so it is shared by every instance: getConnection installs the default Authenticator
     * only while this is false, and later instances keep the credentials captured by the first
     * one.
     */
    private static boolean isDefaultAuthenticatorSet = Boolean.FALSE;
    /**
     * Both timeouts are in milliseconds: 120000 is two minutes to connect and 300000 is five
     * minutes per read.
     */
    private int connectTimeOut = 120000;
    private int readTimeOut = 300000;
    /**
     * stringUrl is the relative path, kept so setTestURL can rebuild fullUrl with another protocol
     * and port.
     */
    private String fullUrl, stringUrl;
    private Map<String, String> parameters = new HashMap<>(), headers = new HashMap<>();
    private HttpURLConnection connection;
    /**
     * Null unless setTestURL ran; send then chooses its HTTPS handling from this protocol instead
     * of from the deployment mode.
     */
    private String testProtocol;
    private AgentConf agentConf;

    /**
     * Name of the body parameter that carries the decrypted API key; toggleAccessKeyType switches
     * between the two names.
     */
    private String accessKeyType = "encapiKey";
    private boolean removeEncApiKey = Boolean.FALSE;

    /**
     * send, formatAndGetHttpResponse and downloadFile all write into this one object, and nothing
     * resets it, so reusing a client carries earlier values forward.
     */
    public HttpResult httpResult = new HttpResult();

    public class HttpResult {

        public String agent_version;
        public Boolean isDeleted = Boolean.FALSE;
        public int responseCode = 0;
        /**
         * Stays 0 until downloadFile runs, which sets 2 on success, 3 on a 403 answer and 1 on any
         * other failure.
         */
        public int downloadState = 0;
        public String responseErrText, responseContent;

        public Map<String, List<String>> responseHeaders;

        /**
         * Leaves out responseContent and responseHeaders, so the FINE log of the result does not
         * include the body.
         */
        @Override
        public String toString() {

            StringBuilder strBldr = new StringBuilder();

            strBldr.append(HttpResult.class.getSimpleName());
            strBldr.append(" :: Expected Agent Version = ").append(agent_version);
            strBldr.append(" :: Deleted in DSP server = ").append(isDeleted);
            strBldr.append(" :: Response Code = ").append(responseCode);
            strBldr.append(" :: File Download State = ").append(downloadState);

            strBldr.append(" :: Response Err Text = ").append(responseErrText);

            return strBldr.toString();
        }
    }

    public AgentHttpClient(String urlStr) {
        this(urlStr, AgentProperty.conf());
    }

    public AgentHttpClient(String urlStr, AgentConf agentConf) {
        stringUrl = urlStr;
        this.agentConf = agentConf;
        fullUrl = agentConf.getServerProtocol() + "://" + agentConf.getServerName() + ":" + agentConf.getServerPort() + "/" + stringUrl;
    }

    public AgentConf getAgentConf() {
        return agentConf;
    }

    /**
     * Keeps the configured server name and replaces only the protocol and port.
     */
    public void setTestURL(String testProtocol, int testPort) {
        this.testProtocol = testProtocol;
        fullUrl = testProtocol + "://" + agentConf.getServerName() + ":" + testPort + "/" + stringUrl;
    }

    /**
     * The value is stored through toString, so a null value throws NullPointerException, and a
     * repeated name replaces the earlier value. Headers reach the connection only when send calls
     * setConnHeaders.
     */
    public void addHeader(String headerName, Object headerValue) {
        headers.put(headerName, headerValue.toString());
    }

    public void setConnectTimeOut(int timeOut) {
        this.connectTimeOut = timeOut;
    }

    public void setReadTimeOut(int timeOut) {
        this.readTimeOut = timeOut;
    }

    public void removeEncApiKey(boolean removeEncApiKey) {
        this.removeEncApiKey = removeEncApiKey;
    }

    public boolean isRemoveEncApiKey() {
        return removeEncApiKey;
    }

    /**
     * Same storage rules as addHeader: toString on the value, and the last value wins for a
     * repeated name.
     */
    public void addParam(String paramName, Object paramValue) {
        parameters.put(paramName, paramValue.toString());
    }

    /**
     * Entries are copied unchanged and override parameters of the same name that were already
     * added.
     */
    public void addParam(Map<String, String> contentParams) {
        parameters.putAll(contentParams);
    }

    /**
     * Must run after send opens the connection and before execute writes the body, because request
     * properties cannot change once the connection is connected.
     */
    public void setConnHeaders() {

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Appends each pair as encoded name=value followed by '&', so the text ends with '&'. For
     * example, q with value "a b" appends "q=a+b&". HashMap iteration means the order of the
     * parameters is not fixed.
     */
    private StringBuilder appendParams(StringBuilder result) throws Exception {

        if (!parameters.isEmpty()) {

            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String value = entry.getValue();
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=");
                result.append(URLEncoder.encode(value, "UTF-8"))
                        .append("&");
            }
        }

        return result;
    }

    /**
     * A null argument throws NullPointerException when it is unboxed.
     */
    public void toggleAccessKeyType(Boolean isZapikey) throws Exception {
        accessKeyType = isZapikey ? "zapikey" : "encapiKey";
    }

    public String accessKeyType() {
        return accessKeyType;
    }

    /**
     * Builds the POST body in a fixed order: the access key (unless removeEncApiKey is set),
     * AGENT_ALIAS, AGENT_VERSION, AGENT_UID when present, then the caller's parameters.
     */
    public String getParamsString() throws Exception {

        StringBuilder result = new StringBuilder();

        if (!removeEncApiKey) {
            result.append(URLEncoder.encode(accessKeyType(), "UTF-8"))
                    .append("=");
            result.append(URLEncoder.encode(agentConf.getDecryptedEncApiKey(), "UTF-8"))
                    .append("&");
        }

        result.append(URLEncoder.encode("AGENT_ALIAS", "UTF-8"))
                .append("=");
        result.append(URLEncoder.encode(agentConf.getAgentProxyHostNameFromXML(), "UTF-8"))
                .append("&");

        result.append(URLEncoder.encode("AGENT_VERSION", "UTF-8"))
                .append("=");
        result.append(URLEncoder.encode(CasbGatewayVersion.getAgentVersion(agentConf), "UTF-8"))
                .append("&");

        if (agentConf.getAgentUID() != null) {
            result.append(URLEncoder.encode("AGENT_UID", "UTF-8"))
                    .append("=");
            result.append(URLEncoder.encode(agentConf.getAgentUID().toString(), "UTF-8"))
                    .append("&");
        }

        result = appendParams(result);

        String resultString = result.toString();
        return resultString.length() > 0
                ? resultString.substring(0, resultString.length() - 1)
                : resultString;
    }

    /**
     * Logs fullUrl with only the caller's parameters, not the key or agent fields that
     * getParamsString adds. It returns this so it can be chained before send. A failure while
     * building the line is logged, not thrown.
     */
    public AgentHttpClient logUrl(String logFor) {

        try {

            StringBuilder result = new StringBuilder("Http Request : ");

            if (logFor != null) {
                result.append(logFor)
                        .append(" - ");
            }

            result.append(fullUrl)
                    .append("?");

            result = appendParams(result);

            LOGGER.log(Level.INFO, result.toString());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "{0} - Exception while logging url - {1}", new Object[]{AgentHttpClient.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e)});
        }

        return this;
    }

    public AgentHttpClient logUrl() {

        return logUrl(null);
    }

    private SSLSocketFactory getInsecureSSLSocketFactory() throws Exception {

        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509ExtendedTrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] xcs, String string, Socket socket) throws CertificateException {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] xcs, String string, SSLEngine ssle) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] xcs, String string, Socket socket) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] xcs, String string, SSLEngine ssle) throws CertificateException {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }
        };

        // Create the SSL context
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());

        // Return the socket factory
        return sc.getSocketFactory();
    }

    private HostnameVerifier getInsecureHostnameVerifier() {

        // Create a hostname verifier that does not verify the hostname
        HostnameVerifier allHostsValid = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        return allHostsValid;
    }

    /**
     * Sets POST and the timeouts, applies the headers, then writes the body through execute; the
     * response is read later by formatAndGetHttpResponse or downloadFile. No exception escapes:
     * any failure sets responseCode 500 with a generic text, and a stack trace is printed only for
     * failures other than ConnectException, so an unreachable server leaves just the log line.
     */
    public void send() {

        try {

            URL url = new URL(fullUrl);
            connection = getConnection(url);

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeOut);
            connection.setReadTimeout(readTimeOut);

            Boolean addInsecureFactory;

            // A test URL decides from its own protocol; otherwise the deployment mode decides from
            // the configuration.
            if (testProtocol != null) {
                addInsecureFactory = testProtocol.equalsIgnoreCase("https");
            } else {
                addInsecureFactory = DeploymentMode.canAddInsecureFactory(agentConf);
            }

            if (addInsecureFactory) {
                ((HttpsURLConnection) connection).setHostnameVerifier(getInsecureHostnameVerifier());
                ((HttpsURLConnection) connection).setSSLSocketFactory(getInsecureSSLSocketFactory());
            }

            // Headers go on before execute, because opening the output stream there connects the
            // request.
            setConnHeaders();
            execute();
        } catch (Exception e) {
            if (!(e instanceof ConnectException)) {
                e.printStackTrace();
            }
            httpResult.responseCode = 500;
            httpResult.responseErrText = "Internal Agent Error";
            LOGGER.log(Level.INFO, "Http error msg : {0}", e.getMessage());
        }
    }

    /**
     * Netty supplies the reason phrase for the code; for example, 404 logs as "404 - Not Found".
     */
    public void logResponseCode(int code) {

        HttpResponseStatus status = HttpResponseStatus.valueOf(code);
        LOGGER.log(Level.INFO, "Http error  :: {0} - {1}", new Object[]{status.code(), status.reasonPhrase()});
    }

    /**
     * Reads the body only while responseCode is below 400, so a 500 already set by a failed send
     * skips reading. On an exception it keeps a code already read from the server and uses 500
     * only if none was read. For example, an IS_DELETED answer with status 200 returns code 200,
     * isDeleted true and the generic error text. The connection is then disconnected, and codes of
     * 400 or more are logged.
     */
    public HttpResult formatAndGetHttpResponse() {

        try {
            if (httpResult.responseCode < 400) {
                getResponse();
            }
        } catch (Exception e) {
            if (httpResult.responseCode == 0) {
                httpResult.responseCode = 500;
            }
            httpResult.responseErrText = "Internal Agent Error";
            LOGGER.log(Level.INFO, "Http error msg : {0}", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (httpResult.responseCode >= 400) {
            logResponseCode(httpResult.responseCode);
        }

        LOGGER.log(Level.FINE, "Http responseMap :{0}", httpResult);

        return httpResult;
    }

    /**
     * Opening the output stream connects and sends the headers, so request properties must be set
     * before this point.
     */
    private void execute() throws Exception {

        connection.setDoOutput(true);

        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {

            connection.setInstanceFollowRedirects(false);
            String paramStr = getParamsString();
            
            // Only the request parameters are logged, never the access key
            LOGGER.log(Level.FINE, "Http paramStr :: {0}", appendParams(new StringBuilder()));

            // writeBytes writes only the low byte of each char, which is enough here because
            // URLEncoder output is plain ASCII.
            out.writeBytes(paramStr);
            out.flush();
        }
    }

    /**
     * getResponseCode makes the connection read the status line and headers. An IS_DELETED header
     * whose first value is exactly "true" marks the result and throws, so callers stop before
     * reading the body.
     */
    private void fillResponse() throws IOException {
        httpResult.responseCode = connection.getResponseCode();

        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        httpResult.responseHeaders = responseHeaders;

        if (responseHeaders.containsKey("IS_DELETED") && responseHeaders.get("IS_DELETED").get(0).equals(Boolean.TRUE.toString())) {

            httpResult.isDeleted = Boolean.TRUE;
            throw new IOException("Gateway deleted in DSP server");
        }

        // This value only marks whether the header exists: an empty string if it does, null if it
        // does not; the real value is read on the next line.
        String agent_version = (responseHeaders.containsKey("AGENT_VERSION")) ? "" : null;

        // A server that sends no AGENT_VERSION header is treated as the old version
        httpResult.agent_version = (agent_version == null) ? "1.0.0.0" : responseHeaders.get("AGENT_VERSION").get(0);
    }

    /**
     * For codes below 400 the body follows the headers; a deleted gateway never gets here past
     * fillResponse, because of its exception.
     */
    private HttpResult getResponse() throws IOException {

        fillResponse();

        if (httpResult.responseCode < 400) {
            String responseContent = readResponseContent(connection);
            httpResult.responseContent = responseContent;
        }

        return httpResult;
    }

    /**
     * readLine drops line breaks, so a body of "a", newline, "b" comes back as "ab". The bytes are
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

    public String getHttpResponseContent() {
        return httpResult.responseContent;
    }

    /**
     * Used after send instead of formatAndGetHttpResponse; the outcome goes into downloadState
     * rather than being thrown. A 403 returns state 3 at once. Any other code of 400 or more, a
     * missing IS_FILE header, a path outside whiteListPath, an IS_DELETED answer or an oversized
     * file gives state 1. For a zip, each entry is written under whiteListPath and fileName
     * appears only in the error text; otherwise the body goes to fileName.
     */
    public HttpResult downloadFile(String fileName, String whiteListPath, boolean isZipFile) {

        InputStream in = null;
        OutputStream out = null;
        InputStream zippedStream = null;

        try {

            fillResponse();

            if (httpResult.responseCode == 403) {
                httpResult.downloadState = 3;
                return httpResult;
            }

            if (httpResult.responseCode >= 400) {
                throw new Exception("FileDownloadFailed");
            }

            httpResult.responseHeaders = connection.getHeaderFields();

            if (connection.getHeaderField("IS_FILE") == null) {
                throw new Exception("CorrectFileNotReceived");
            }

            if (isZipFile) {

                zippedStream = connection.getInputStream();

                in = new ZipInputStream(zippedStream);

                String zipEntryFileName, targetFileName;
                File targetFile;

                ZipEntry entry = ((ZipInputStream) in).getNextEntry();

                while (entry != null) {

                    zipEntryFileName = entry.getName();

                    // Entry names are appended directly, so if whiteListPath lacks a trailing
                    // separator, "/opt/wl" and "a.txt" give "/opt/wla.txt".
                    targetFileName = whiteListPath + zipEntryFileName;

                    targetFile = new File(targetFileName);

                    // The canonical path resolves ".." segments, so an entry "../x" under
                    // "/opt/wl/" becomes "/opt/x" and aborts the whole download with state 1.
                    // Files already written for earlier entries stay on disk.
                    if (!targetFile.getCanonicalPath().startsWith(whiteListPath)) {
                        throw new Exception("Invalid File Path - " + fileName);
                    }

                    // A new stream for each entry; readAndWriteToStream passes it to checkAndClose
                    // when the entry ends.
                    out = new FileOutputStream(targetFile);

                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this copies one entry, and the size limit counts each entry separately
                    // rather than the whole archive.
                    readAndWriteToStream(in, out, targetFileName);

                    entry = ((ZipInputStream) in).getNextEntry();
                }

            } else {

                File targetFile = new File(fileName);

                if (!targetFile.getCanonicalPath().startsWith(whiteListPath)) {
                    throw new Exception("Invalid File Path - " + fileName);
                }

                in = connection.getInputStream();

                out = new FileOutputStream(targetFile);

                readAndWriteToStream(in, out, fileName);
            }

            // Reached only after every entry, or the single file, was written without an
            // exception.
            httpResult.downloadState = 2;

        } catch (Exception e) {

            e.printStackTrace();
            httpResult.downloadState = 1;

        } finally {

            CasbCommonUtils.checkAndClose(out);
            CasbCommonUtils.checkAndClose(in);
            CasbCommonUtils.checkAndClose(zippedStream);

            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpResult;
    }

    /**
     * With a proxy host configured, each call replaces the JDK authentication cache with a new
     * AuthCacheImpl. The first qualifying call installs a JVM-wide Authenticator that keeps the
     * password decrypted at that moment. The user name is read from that instance's agentConf each
     * time the proxy asks. Without a proxy host the connection is direct. Either way
     * openConnection does not connect yet.
     */
    public HttpURLConnection getConnection(URL url) throws Exception {

        if (agentConf.getProxyHost() != null) {

            AuthCacheValue.setAuthCache(new AuthCacheImpl());
            if (!isDefaultAuthenticatorSet && agentConf.getProxyUname() != null && agentConf.getProxyPwd() != null) {

                final char[] decryptedPwd = agentConf.getDecryptedProxyPwd().toCharArray();

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(agentConf.getProxyUname(), decryptedPwd);
                    }
                });

                isDefaultAuthenticatorSet = true;
            }

            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(agentConf.getProxyHost(), agentConf.getProxyPort()));
            return (HttpURLConnection) url.openConnection(proxy);
        }

        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Copies in 1 KB chunks and hands out to checkAndClose in a finally block, even when the size
     * check throws; in is left for the caller. The check comes before the write, so the chunk that
     * crosses the limit is not written. A stream of exactly 104857600 bytes passes, and one byte
     * more throws.
     */
    public static void readAndWriteToStream(InputStream in, OutputStream out, String targetFile) throws Exception {

        try {

            byte[] buffer = new byte[1024];
            int len;
            // Writing stops with an exception once about 100 MB have been read
            long total_file_size = 0, max_size_in_bytES = (100 * 1024 * 1024);

            while ((len = in.read(buffer)) != -1) {

                total_file_size += len;

                if (total_file_size > max_size_in_bytES) {
                    LOGGER.log(Level.INFO, "File Unziped is too Big : {0}", targetFile);
                    throw new Exception("File Unziped is too Big");
                }
                out.write(buffer, 0, len);
            }
        } finally {
            CasbCommonUtils.checkAndClose(out);
        }
    }
}
