/*
 * Builds a multipart/form-data POST by hand: one text part per entry of the ordered field map,
 * then one JPEG part streamed from the caller's FileInputStream, then the closing boundary. The
 * reply is parsed through JsonParser.leerRespuesta, and its success field decides the boolean
 * result. The public constructor fills the map for the visitor form. The protected constructor
 * leaves the map empty, so a subclass must fill it before Send_Now is called. Each Send_Now call
 * opens its own connection and disconnects it in finally, so an instance keeps no connection
 * between calls.
 */
package nordarex.com;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a visitor's fields and photo to the server as one multipart POST (saveVisitante.php).
 * UploadFileNewVisi sends its own fields through the same code.
 */
public class HttpFileUpload {

    /**
     * The boundary is computed once, when the class loads, from nanoTime in hex, so every upload
     * in the process uses the same value; each part opens with "--" plus it, and the body ends
     * with it followed by "--".
     */
    private static final String BOUNDARY = "*****" + Long.toHexString(System.nanoTime());
    private final String urlString;
    private final String fileName;
    /** The form fields, in the order they are sent; the subclass adds its own. */
    protected final Map<String, String> campos = new LinkedHashMap<>();

    /**
     * The fields go into the map in this order and are sent in the same order; the ine parameter
     * is sent under the key "ine_ife".
     */
    public HttpFileUpload(String urlString, String title, String description, String fileName, String id,
                          String apellido_pa, String apellido_ma, String nombre, String telefono, String ine,
                          String tarjeton, String marca, String modelo, String placas) {
        this(urlString, fileName);
        campos.put("title", title);
        campos.put("description", description);
        campos.put("id", id);
        campos.put("apellido_pa", apellido_pa);
        campos.put("apellido_ma", apellido_ma);
        campos.put("nombre", nombre);
        campos.put("telefono", telefono);
        campos.put("ine_ife", ine);
        campos.put("tarjeton", tarjeton);
        campos.put("marca", marca);
        campos.put("modelo", modelo);
        campos.put("placas", placas);
    }

    /**
     * Sets only the target and file name and leaves campos empty for the subclass constructor to
     * fill.
     */
    protected HttpFileUpload(String urlString, String fileName) {
        this.urlString = urlString;
        this.fileName = fileName;
    }

    /**
     * Sends the fields and the photo read from fStream; true when the reply's success is 1.
     */
    public boolean Send_Now(FileInputStream fStream) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // Allows 15 s to connect and 15 s for each read; a timeout throws, is caught below and
            // gives false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            // Each text part is a boundary line, a Content-Disposition header, a blank line, the
            // value and a CRLF.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> campo : campos.entrySet()) {
                dos.writeBytes("--" + BOUNDARY + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"" + campo.getKey() + "\"\r\n\r\n");
                // Values are written as UTF-8 bytes because writeBytes keeps only the low byte of
                // each char, which would mangle accented text; a null value is sent as the text
                // "null".
                dos.write(String.valueOf(campo.getValue()).getBytes("UTF-8"));
                dos.writeBytes("\r\n");
            }
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName + "\"\r\n");
            dos.writeBytes("Content-Type: image/jpeg\r\n\r\n");
            byte[] buffer = new byte[4096];
            int leidos;
            // Copies in 4096-byte chunks until read returns -1; an empty stream still sends a file
            // part with no bytes.
            while ((leidos = fStream.read(buffer)) != -1) {
                dos.write(buffer, 0, leidos);
            }
            fStream.close();
            // The leading CRLF ends the file data, and the trailing "--" marks this as the final
            // boundary.
            dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            dos.flush();
            dos.close();

            // Reading the input stream completes the request; a reply that is not JSON, or that
            // has no integer success field, throws and gives false.
            JSONObject respuesta = JsonParser.leerRespuesta(conn);
            Log.d("Respuesta", respuesta.toString());
            return respuesta.getInt("success") == 1;
        } catch (Exception e) {
            Log.e("HttpFileUpload", "Error al subir: " + e);
            return false;
        } finally {
            // conn is still null when building the URL or opening the connection failed.
            if (conn != null) conn.disconnect();
        }
    }
}
