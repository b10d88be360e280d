/*
 * Wraps HttpURLConnection for single requests. A caller builds an HttpClient with a URL and
 * method, adds parameters and headers, and can set a timeout or file mode before calling send.
 * send opens the connection, through an HTTP proxy when the http.proxyHost system property is set,
 * then applies the headers and writes POST parameters as the body. It reads the response body only
 * for 2xx statuses and returns an HttpResult with the content, status and headers. Exceptions are
 * logged rather than thrown, so a failed first send returns null.
 */
package com.calvodex.dsp.casb.threat.utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class HttpUtils {

    private static final Logger LOGGER = Logger.getLogger(HttpUtils.class.getName());

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static boolean isSuccess(int status) {
        return (status >= 200 && status < 300);
    }

    public static class HttpClient {

        /**
         * Used for both the connect and the read timeout, in milliseconds; 120000 is two minutes.
         */
        private int timeOut = 120000;
        private String urlStr;
        private String type;
        Map<String, String> parameters = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
        private HttpURLConnection connection;
        private HttpResult httpResult;
        private boolean fileResponse = false;
        /**
         * Used only in file mode, where the response body is written to folderPath/fileName.
         */
        private File folderPath;
        private String fileName;

        public HttpClient(String urlStr, String type) {
            super();
            this.urlStr = urlStr;
            this.type = type;

        }

        public void addHeader(String headerName, Object headerValue) {
            headers.put(headerName, headerValue.toString());
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public HttpClient fileResponse(File folderPath, String fileName) {
            this.folderPath = folderPath;
            this.fileName = fileName;
            this.fileResponse = true;
            return this;
        }

        public void addParam(String paramName, Object paramValue) {
            parameters.put(paramName, paramValue.toString());
        }

        public void setConnHeaders() {

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Builds "k=v" pairs joined by "&" and drops the trailing "&"; for example, {a:"1 2"}
         * gives "a=1+2", and no parameters give an empty string. HashMap iteration leaves the pair
         * order unspecified.
         */
        public String getParamsString() throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();

            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                result.append("&");
            }

            return (result.length() > 0)
                    ? result.substring(0, result.length() - 1)
                    : result.toString();
        }

        public HttpResult send() {
            String proxyHost = null;
            String proxyPort = null;
            try {
                // For GET, the encoded parameters are appended to the URL after "?".
                if (type.equals(GET) && !parameters.isEmpty()) {
                    urlStr += "?" + getParamsString();
                }

                URL url = new URL(urlStr);

                proxyHost = System.getProperty("http.proxyHost");
                if (proxyHost != null) {
                    proxyPort = System.getProperty("http.proxyPort");
                    // If http.proxyHost is set but http.proxyPort is not, parseInt throws; the
                    // catch below logs it and the request is not sent.
                    int proxyPortInt = Integer.parseInt(proxyPort);
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPortInt));
                    connection = (HttpURLConnection) url.openConnection(proxy);
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                connection.setRequestMethod(type);
                connection.setConnectTimeout(timeOut);
                connection.setReadTimeout(timeOut);
                setConnHeaders();

                flushPostParams();

                httpResult = getResponse();

            } catch (Exception e) {
                if (proxyHost != null && connection != null && connection.usingProxy()) {
                    LOGGER.log(Level.INFO, "Http error : proxy - {0}:{1} - UsingProxy - {2} ", new Object[]{proxyHost, proxyPort, connection.usingProxy()});
                }
                LOGGER.log(Level.INFO, "Http error msg : ", e);
            } finally {
                // By now the body has already been read into a string or file, so disconnecting
                // loses nothing.
                if (connection != null) {
                    connection.disconnect();
                }

            }
            // Only the status is logged; the content may carry access tokens
            LOGGER.log(Level.FINE, "Http response status :{0}", httpResult != null ? httpResult.getStatus() : null);
            return httpResult;
        }

        private void flushPostParams() throws IOException {
            if (type.equals(POST)) {
                connection.setDoOutput(true);
                // Opening the output stream sends the body on the request; writeBytes keeps only
                // the low byte of each character, which is enough because URL-encoding yields
                // ASCII.
                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream());) {
                    connection.setInstanceFollowRedirects(false);
                    String paramStr = getParamsString();
                    LOGGER.log(Level.FINE, "Http paramStr :: {0}", paramStr);
                    out.writeBytes(paramStr);
                    out.flush();
                }
            }
        }

        private HttpResult getResponse() throws IOException {

            String responseStr = "";
            // getResponseCode returns 4xx and 5xx codes without throwing, so error statuses still
            // reach the result, with empty content and the response headers.
            int statusCode = connection.getResponseCode();
            Map<String, List<String>> resHeaders = connection.getHeaderFields();

            if (HttpUtils.isSuccess(statusCode)) {
                responseStr = readResponseContent();
            }

            return new HttpResult(responseStr, statusCode, resHeaders);
        }

        /**
         * In file mode the body goes to folderPath/fileName, and the file name is returned as
         * content. Otherwise the reader decodes with the platform default charset.
         */
        private String readResponseContent() throws IOException {
            try (InputStream in = connection.getInputStream();) {
                if (fileResponse) {
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(folderPath, fileName)))) {
                        IOUtils.copy(in, bufferedOutputStream);
                    }
                    return fileName;
                } else {
                    return IOUtils.toString(new InputStreamReader(in));
                }
            }

        }

    }

    /**
     * Immutable holder for one response, with empty content unless the status was 2xx.
     */
    public static class HttpResult {

        private String content;
        private int status;
        private Map<String, List<String>> headers;

        public HttpResult(String content, int status, Map<String, List<String>> headers) {
            super();
            this.content = content;
            this.status = status;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return "status:" + status + ",content:" + content;
        }

        public String getContent() {
            return content;
        }

        public int getStatus() {
            return status;
        }

        public boolean isSuccess() {
            return HttpUtils.isSuccess(status);
        }

        public Object getHeader(String headerName) {
            // Returns the List of values under that header name, or null if it is absent.
            return headers.get(headerName);
        }

    }

}
