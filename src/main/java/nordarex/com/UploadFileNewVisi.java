/*
 * Fills the shared field map with the gate form's sixteen fields through the protected
 * constructor, and leaves the upload and reply handling to HttpFileUpload.Send_Now.
 */
package nordarex.com;

/**
 * Sends a new visitor registered at the gate, with its photo, to saveNewVisiVigi.php, through the
 * multipart code of HttpFileUpload.
 */
public class UploadFileNewVisi extends HttpFileUpload {

    public UploadFileNewVisi(String urlString, String title, String description, String fileName,
                             String idResidente, String apellido_pa, String apellido_ma, String nombre,
                             String telefono, String marca, String modelo, String placas, String tipo,
                             String compania, String email, String idResidencial, String ine, String tarjeton) {
        // The protected constructor starts with an empty map, so only these keys are sent, in this
        // order, before the photo part; the resident goes under "id_residente" rather than "id".
        super(urlString, fileName);
        campos.put("title", title);
        campos.put("description", description);
        campos.put("id_residente", idResidente);
        campos.put("apellido_pa", apellido_pa);
        campos.put("apellido_ma", apellido_ma);
        campos.put("nombre", nombre);
        campos.put("telefono", telefono);
        campos.put("marca", marca);
        campos.put("modelo", modelo);
        campos.put("placas", placas);
        campos.put("tipo", tipo);
        campos.put("compania", compania);
        campos.put("email", email);
        campos.put("id_residencial", idResidencial);
        // ine is sent under "ine_ife", the same key the visitor form uses.
        campos.put("ine_ife", ine);
        campos.put("tarjeton", tarjeton);
    }
}
