package nordarex.com;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the params to a script of the server and parses its reply as one JSON object.
 */
public class JsonParser {

    /**
     * POST sends the params form-encoded in the body, GET as the query string. Returns null when
     * the request or the parse fails.
     */
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder datos = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Puts '&' only between pairs. An empty map gives an empty body, or no query
                // string at all.
                if (datos.length() > 0) datos.append('&');
                // A null value goes out as the text "null", as String.valueOf writes it.
                datos.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // Any method other than exactly "POST" goes out as a GET.
            boolean post = method.equals("POST");
            // For a GET the params go in the URL, with "?" added only when there are some; for
            // example, {a=1} on "x.php" gives "x.php?a=1".
            conn = (HttpURLConnection) new URL(post || datos.length() == 0 ? url : url + "?" + datos).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (post) {
                // The method and output must be set before getOutputStream, which sends the
                // request.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(datos.toString().getBytes("UTF-8"));
                out.close();
            }

            // getInputStream throws for a status of 400 or more, so error replies come back as
            // null.
            return leerRespuesta(conn);
        } catch (Exception e) {
            Log.e("JSON Parser", "Error en la petición a " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the reply of a request already sent on conn and parses it as one JSON object; also
     * used by HttpFileUpload.
     */
    static JSONObject leerRespuesta(HttpURLConnection conn) throws Exception {
        // Decodes the reply as UTF-8 whatever its Content-Type says.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder respuesta = new StringBuilder();
        String linea;
        while ((linea = reader.readLine()) != null) {
            respuesta.append(linea).append('\n');
        }
        reader.close();
        // A reply that is empty or is a JSON array throws here.
        return new JSONObject(respuesta.toString());
    }
}
