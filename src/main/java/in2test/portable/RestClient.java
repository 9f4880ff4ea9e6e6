package in2test.portable;

import in2test.util.GZip;
import in2test.util.In2testException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * REST client over HttpURLConnection. A response other than 200 throws an In2testException with
 * the status and the body; a service that can't be reached throws one naming the url.
 */
public class RestClient implements IRestClient {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 600000; // generating mutants can take minutes

    @Override
    public String doPost(String url, String jsonInput) {
        return request("RestClient.doPost", "POST", url, jsonInput);
    }

    @Override
    public String doGet(String url) {
        return request("RestClient.doGet", "GET", url, null);
    }

    private String request(String location, String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/xml");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            String response = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status != HttpURLConnection.HTTP_OK)
                throw new In2testException(location, "HTTP " + status + " from " + url + "\n" + response);
            return response;
        } catch (IOException e) {
            throw new In2testException(location, "Can't connect to the service at " + url + ": " + e.toString(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // The body may come gzip compressed or as plain UTF-8 text
    private String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream is = in) {
            is.transferTo(bytes);
        }
        return new GZip().decompress(bytes.toByteArray());
    }
}
