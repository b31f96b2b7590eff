// A stand-in for android.net.http.AndroidHttpClient (gone from Android since API 23), written from
// this app's callers: newInstance(userAgent), getParams(), execute(HttpUriRequest) and close(),
// all handed on to Apache HttpClient's DefaultHttpClient.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
