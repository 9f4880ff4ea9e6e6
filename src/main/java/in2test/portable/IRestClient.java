/*
 * Contract for posting JSON text or getting from a URL, returning strings.
 */
package in2test.portable;

public interface IRestClient {

    String doPost(String url, String jsonInput);

    String doGet(String url);
}
