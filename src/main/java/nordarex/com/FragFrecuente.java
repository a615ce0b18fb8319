/*
 * Shows a form for a frequent visitor. When the hosting activity's intent carries a non-empty
 * "id_user_f" extra, it loads that visitor from the server, fills the form, and reveals buttons to
 * generate a QR code or delete the visitor. Three AsyncTask inner classes do the network work
 * through one shared JsonParser. Each one POSTs a parameter map to a URL built from the url_data
 * string resource and reads an integer "success" from the JSON reply. They share the pDialog
 * field, the visitor fields and id_user_f, which GetFrecuente replaces with the server's "id"
 * before DeleteFre sends it. Tapping the photo opens an image picker whose result returns through
 * onActivityResult.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragFrecuente extends Fragment {

    // Progress Dialog
    private ProgressDialog pDialog;
    /**
     * Read from default shared preferences under "id_residencial" in onCreateView and sent as
     * "idResidencial" when a QR is generated. It is null when that key was never stored.
     */
    String idResidencial;

    // JSON parser class
    JsonParser jsonParser = new JsonParser();
    // urls del servicio de invitados frecuentes
    private String INSERT_INVITADO_FRE;
    /**
     * These two URLs and INSERT_INVITADO_FRE are assigned in onCreateView by appending a script
     * name to the url_data resource, so they stay null until the view has been created.
     */
    private String GET_FRE;
    private String DEL_FRE;
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Every task reads TAG_SUCCESS from its reply, but only addQrFre also reads TAG_MESSAGE, and
     * only for logging.
     */
    private static final String TAG_MESSAGE = "message";
    // Datos del invitado frecuente devueltos por el servidor
    JSONArray arrFrecuente;
    //Array list para guardar todos los datos del JSON
    ArrayList<HashMap<String, String>> getFrecuente = new ArrayList<HashMap<String, String>>();

    /**
     * Filled from the "codigo" key of the addQrFre reply and handed to InvitadoDialog as its
     * "codigo" argument.
     */
    String sCodigo;
    /**
     * Receives "nombre" from the last record returned by GetFrecuente and is then copied into
     * etNombreFre.
     */
    String nombreFre;
    EditText etApellidoPa, etApellidoMa, etNombreFre, etTelFre, etEmailFre, etIDFre;
    /**
     * Filled from the last GetFrecuente record. email is also overwritten by addQrFre with the
     * typed address, which is the value later saved to preferences.
     */
    String apellido_pa, apellido_ma, telefono, email, ine_ife;
    Button btnGenerarQr, btnEliFrec;
    /**
     * Both are set inside the QR button's click handler just before addQrFre starts. sTipo is the
     * constant "1", sent as "tipo".
     */
    String sIdUser, sTipo;
    /**
     * Starts as the intent extra, then is replaced by the "id" of the last record GetFrecuente
     * receives. That value is sent as "id_frecuente" by both GetFrecuente and DeleteFre.
     */
    String id_user_f;
    /**
     * Server file name of the visitor's photo. An empty string means no photo is stored, and the
     * zoom drawable is shown instead.
     */
    String rutaImg;
    ImageView imgFoto;
    /**
     * Request code shared by startActivityForResult in the photo click handler and the switch in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 333;
    /**
     * Last picked image. Because it is never cleared, a pick that yields nothing leaves the
     * previous bitmap on screen.
     */
    Bitmap mBitmap;
    View v;

    /**
     * The order matters: URLs are built and views bound before any task can run. Both action
     * buttons are hidden first and become visible only in the edit branch. Their click listeners
     * are attached there as well, so with an empty id the form has neither action.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frecuente, container, false);
        // For example, url_data followed by "addQrFre.php" gives the insert endpoint. The other
        // two URLs append "getFre.php" and "delFre.php" the same way.
        INSERT_INVITADO_FRE = getResources().getString(R.string.url_data) + "addQrFre.php";
        GET_FRE = getResources().getString(R.string.url_data) + "getFre.php";
        DEL_FRE = getResources().getString(R.string.url_data) + "delFre.php";

        etApellidoPa = (EditText) v.findViewById(R.id.etApellidoPaFre);
        etApellidoMa = (EditText) v.findViewById(R.id.etApellidoMaFre);
        etNombreFre = (EditText) v.findViewById(R.id.etNombreFre);
        etTelFre = (EditText) v.findViewById(R.id.etTelFre);
        etEmailFre = (EditText) v.findViewById(R.id.etEmailFre);
        etIDFre = (EditText) v.findViewById(R.id.etIDFre);
        btnEliFrec = (Button) v.findViewById(R.id.btnEliFrec);
        btnGenerarQr = (Button) v.findViewById(R.id.btnGenerarQr);
        imgFoto = (ImageView) v.findViewById(R.id.imgFoto);
        imgFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned intent is started from the fragment with PICK_IMAGE_ID, so the
                // picked image comes back to this fragment's onActivityResult.
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(getActivity());
                startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
            }
        });

        //Recuperar el residencial de shared preferences
        SharedPreferences idResi = PreferenceManager.getDefaultSharedPreferences(getActivity());
        idResidencial = idResi.getString("id_residencial",null);

        //Ocultar Boton Eliminar y Generar Qr, solo se habilitan cuando hay un invitado frecuente seleccionado
        btnEliFrec.setVisibility(View.GONE);
        btnGenerarQr.setVisibility(View.GONE);

        // The hosting activity's intent must carry extras holding an "id_user_f" string.
        // FragInicio passes an empty string, which keeps the form in create mode.
        id_user_f = getActivity().getIntent().getExtras().getString("id_user_f");

        // A non-empty id switches to edit mode: load the stored visitor, then wire the QR and
        // delete buttons.
        if (!id_user_f.isEmpty()){
            String status = NetworkUtil.getConnectivityStatusString(getActivity());
            // Only the status strings "Mobile" and "Wifi" count as connected. Any other value
            // shows the toast instead of starting a request.
            if (status.equals("Mobile") || status.equals("Wifi")) {
                //Lanzar AsyncTask para obtener datos del QR del invitado frecuente
                new GetFrecuente().execute();
            } else {
                Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
            }
            //Mostrar Boton Eliminar y Generar Qr
            btnEliFrec.setVisibility(View.VISIBLE);
            btnGenerarQr.setVisibility(View.VISIBLE);

            btnGenerarQr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SharedPreferences idUser = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The user id is read at click time rather than at creation, so the current
                    // stored value is sent.
                    sIdUser = idUser.getString("idUser",null);
                    sTipo = "1";
                    String status = NetworkUtil.getConnectivityStatusString(getActivity());
                    if (status.equals("Mobile") || status.equals("Wifi")) {
                        //Lanzar AsyncTask para insertar en bd
                        new addQrFre().execute();
                    } else {
                        Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                    }
                }
            });

            //Boton de eliminar Visita Frecuente
            btnEliFrec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion needs confirmation. "No" only closes the dialog, while "Si" starts
                    // the delete and leaves for MainActivity.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    String title = "Confirmar Eliminación:";
                    String message = "¿Seguro que desea eliminar esta visita frecuente?";
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // DeleteFre runs in the background while MainActivity is started
                            // straight away, so navigation does not wait for the server's answer
                            // or its toast.
                            new DeleteFre().execute();
                            dialog.dismiss();

                            Intent intet = new Intent(getActivity(), MainActivity.class);
                            startActivity(intet);
                        }
                    });
                    dialog.create();
                    dialog.show();
                }
            });
        }
        return v;
    }

    /**
     * resultCode is not checked. With null data nothing changes, and with an IOException from the
     * gallery decode the earlier bitmap stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("JAJA", "REQUEST cODE" + requestCode + "RESULT cODE" + resultCode + "DATA " + data);
        switch (requestCode) {
            case PICK_IMAGE_ID:
                // The camera returns no URI and puts a Bitmap in the "data" extra. The gallery
                // returns a content URI that MediaStore decodes.
                if (data != null && data.getData() == null) { //Sin URI: foto tomada desde la camara
                    mBitmap = (Bitmap) data.getExtras().get("data");
                } else if (data != null) { //Con URI: imagen tomada desde galeria
                    try {
                        mBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // mBitmap is null only if no image has been picked yet, so the placeholder or
                // loaded photo is kept.
                if(mBitmap != null) {
                    imgFoto.setImageBitmap(mBitmap);
                }
                break;
            default:
                // Request codes other than PICK_IMAGE_ID are left to the base Fragment handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Background Async Task to add invitado frecuente qr to url
     */
    class addQrFre extends AsyncTask<String, String, JSONObject> {

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the shared pDialog field, replacing any dialog another task
            // left there. Only this task lets the user cancel it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Generando QR..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Creating invitado frecuente
         */
        protected JSONObject doInBackground(String... args) {
            try {
                // Form values are read at the moment the task runs. The email goes into the email
                // field so onPostExecute can save the same address.
                String sApellidoPa = etApellidoPa.getText().toString();
                String sApellidoMa = etApellidoMa.getText().toString();
                String sNombre = etNombreFre.getText().toString();
                String sTelefono = etTelFre.getText().toString();
                email = etEmailFre.getText().toString();
                String ineIfe = etIDFre.getText().toString();

                // These keys are the server's parameter names. sIdUser and idResidencial come from
                // preferences and are sent as null when missing.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("tipo",sTipo);
                params.put("apePa",sApellidoPa);
                params.put("apeMa",sApellidoMa);
                params.put("nombre",sNombre);
                params.put("telefono",sTelefono);
                params.put("email",email);
                params.put("numIne",ineIfe);
                params.put("id_user",sIdUser);
                params.put("idResidencial",idResidencial);

                Log.d("request", "starting");

                // Any exception from the request is caught below. Both an exception and a null
                // reply end with null, which onPostExecute treats as failure.
                JSONObject json = jsonParser.makeHttpRequest(
                        INSERT_INVITADO_FRE, "POST", params);
                if (json != null){
                    Log.d("JSON result", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * success starts at 0, so a null reply or a missing "success" key takes the error branch.
         * If "success" parses as 1 but "message" or "codigo" is missing, the dialog still opens
         * using whatever sCodigo held before.
         */
        protected void onPostExecute(JSONObject json) {
            String message = "";
            int success = 0;
            if (json != null){
                try {
                    success = json.getInt(TAG_SUCCESS);
                    message = json.getString(TAG_MESSAGE);
                    sCodigo = json.getString("codigo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (success == 1) {
                Log.d("Success!", message);
                // On success the typed email is saved to default preferences, and InvitadoDialog
                // is shown with the code, a lifetime and a marker string.
                FragmentManager fm = getFragmentManager();
                InvitadoDialog inviDialog = new InvitadoDialog();
                SharedPreferences correoUser = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = correoUser.edit();
                // This writes the field email, the address typed in the form and sent above.
                editor.putString("email",email);
                //Guardar el email en cache
                editor.apply();
                Bundle args = new Bundle();
                args.putString("codigo", sCodigo); // codigo generado cuando inserta visita
                // 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms, passed as a string rather than a
                // number.
                args.putString("time", "43200000"); // 12 horas
                args.putString("idVisi","visi");
                inviDialog.setArguments(args);
                inviDialog.show(fm, "");
            } else {
                Log.d("Failure", message);
                Toast.makeText(getActivity(),"Hubo un error en el proceso. \n" +
                        " Intente nuevamente. Gracias.", Toast.LENGTH_LONG).show();
            }
            // The progress dialog is dismissed after either branch, including after a null reply.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Background Async Task to get invitado frecuente data from url
     */
    class GetFrecuente extends AsyncTask<String, String, JSONObject> {

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the form stays blocked until the reply arrives and onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Recuperando datos...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Getting invitado frecuente
         */
        protected JSONObject doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<>();
                // Sends the id taken from the intent extra, or the server id if a previous fetch
                // already replaced it.
                params.put("id_frecuente", id_user_f);

                JSONObject json = jsonParser.makeHttpRequest(
                        GET_FRE, "POST", params);
                if (json != null){
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The "frecuente" array is read before success is checked. A reply without it throws, is
         * caught below, and leaves the form unfilled. Any exception in the loop or the filling has
         * the same effect, but the dialog is still dismissed.
         */
        protected void onPostExecute(JSONObject json) {
            if (json != null){
                try {
                    int success = json.getInt(TAG_SUCCESS);
                    arrFrecuente = json.getJSONArray("frecuente");

                    if (success == 1) {
                        // Each record overwrites the same fields, so with several records the form
                        // shows the last one. With an empty array the fields keep their earlier
                        // values.
                        for (int i = 0; i < arrFrecuente.length(); i++) {
                            // Storing each json item in variable
                            JSONObject c = arrFrecuente.getJSONObject(i);

                            // Replaces the intent id with the server's id, which is what DeleteFre
                            // later sends.
                            id_user_f = c.getString("id");
                            nombreFre = c.getString("nombre");
                            rutaImg = c.getString("ruta_imagen");
                            apellido_pa = c.getString("apellido_pa");
                            apellido_ma = c.getString("apellido_ma");
                            telefono = c.getString("telefono");
                            email = c.getString("email");
                            ine_ife = c.getString("ine_ife");
                        }

                        etApellidoPa.setText(apellido_pa);
                        etApellidoMa.setText(apellido_ma);
                        etNombreFre.setText(nombreFre);
                        etTelFre.setText(telefono);
                        etEmailFre.setText(email);
                        etIDFre.setText(ine_ife);
                        //Si la imagen esta vacia no cargar y si no esta vacia cargarla
                        if(!rutaImg.isEmpty()) {
                            // Glide loads the stored photo by appending the file name to a fixed
                            // server folder. The view is then disabled so a tap cannot open the
                            // picker over a stored photo.
                            Glide.with(getActivity())
                                    .load("http://visitas.example/admin/AppConexion/imgsInvitados/"+rutaImg)
                                    .into(imgFoto);
                            imgFoto.setEnabled(false);
                        }else {
                            // An empty file name shows the local zoom drawable, and the photo
                            // stays tappable for picking.
                            imgFoto.setImageResource(R.drawable.zoom);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Background Async Task to delete invitado frecuente
     */
    class DeleteFre extends AsyncTask<String, String, JSONObject> {

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared pDialog and cannot be cancelled, so it stays up until
            // onPostExecute runs.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Eliminando invitado frecuente...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Deleting invitado frecuente
         */
        protected JSONObject doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<>();
                // Sends the current id_user_f, which is the server id when GetFrecuente already
                // succeeded.
                params.put("id_frecuente", id_user_f);

                JSONObject json = jsonParser.makeHttpRequest(
                        DEL_FRE, "POST", params);
                if (json != null){
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A success of 1 shows the confirmation toast, and any other value shows the error toast.
         * A null reply or a missing key shows no toast at all, but the progress dialog is still
         * dismissed.
         */
        protected void onPostExecute(JSONObject json) {
            if (json != null){
                try {
                    int success = json.getInt(TAG_SUCCESS);

                    if (success == 1) {
                        Toast.makeText(getActivity(), "Invitado frecuente eliminado con exito.", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(getActivity(), "Hubo un error en el proceso. Intente nuevamente. Gracias.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

}
