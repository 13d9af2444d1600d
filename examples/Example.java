import java.util.Map;

import org.jalvelio.commons.httpclient.HttpClientHelper;

// Calls the web service at the URL given as the argument and prints each reply.
public class Example {

    public static void main(String[] args) {
        String url = args[0];
        System.out.println(HttpClientHelper.get(url + "/search", Map.of("q", "café")));
        System.out.println(HttpClientHelper.post(url + "/items", Map.of(), "{\"name\":\"Zoë\"}"));
        System.out.println(HttpClientHelper.post2(url + "/form", Map.of("user", "ann")));
        System.out.println(HttpClientHelper.getAsString(url + "/secure/profile", "ann", "s3cret"));
    }
}
