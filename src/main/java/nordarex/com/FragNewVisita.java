/*
 * Shows the details of one visitor, chosen by the "idVisi" argument, and lets the resident accept
 * or reject that visit. onCreateView builds both endpoint addresses from the url_data string
 * resource and binds the views. It wires the two buttons and, when the connection status is
 * "Mobile" or "Wifi", starts GetVisi, which posts the id and fills the views from the reply.
 * Either button sets the shared acceso field to "1" or "0" and starts SetAcceso, which posts it
 * with the visitor and residential ids and finishes the host activity once the server reports
 * success. Both tasks store their progress dialog in the one pDialog field.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragNewVisita extends Fragment {
    //Declaración de los hijos
    View v;
    /**
     * Display views whose text is set in the shown code only by GetVisi.onPostExecute.
     */
    TextView etNombreFre, etApellidoPa, etApellidoMa, etTelFre, etEmailFre, etIDFre,
    tvPlacas, tvModelo, tvVehiculo;
    Button btnCeceder, btnRechazar;
    ImageView imgFoto;

    //Declaración de la API de conexión
    private ProgressDialog pDialog;
    /**
     * Shared by both tasks; each posts a parameter map through makeHttpRequest and treats a null
     * reply as a failure.
     */
    JsonParser jsonParser = new JsonParser();
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    JSONArray arrVisitante;
    ArrayList<HashMap<String, String>> allVisitante = new ArrayList<HashMap<String, String>>();

    //Declaración de las variables
    String idVisi, acceso, idResidencial;
    
    /**
     * The fragment must be created with a Bundle holding "idVisi", since getArguments() is read
     * without a null check. The endpoint strings are assigned before any task is started here,
     * because both tasks read them in doInBackground.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_noti_new_visi, container, false);

        //Acceso a la API
        GET_VISITA = getResources().getString(R.string.url_data)+"getVisiSalida.php";
        SET_ACCESO = getResources().getString(R.string.url_data)+"setAcceso.php";

        //Variable obtenida del fragmento
        idVisi = getArguments().getString("idVisi");

        //Declaración de la parte gráfica
        etApellidoPa = (TextView) v.findViewById(R.id.etApellidoPaFre);
        etApellidoMa = (TextView) v.findViewById(R.id.etApellidoMaFre);
        etNombreFre = (TextView) v.findViewById(R.id.etNombreFre);
        etTelFre = (TextView) v.findViewById(R.id.etTelFre);
        etEmailFre = (TextView) v.findViewById(R.id.etEmailFre);
        etIDFre = (TextView) v.findViewById(R.id.etIDFre);
        tvPlacas = (TextView) v.findViewById(R.id.tvPlacas);
        tvModelo = (TextView) v.findViewById(R.id.tvModelo);
        tvVehiculo = (TextView) v.findViewById(R.id.tvVehiculo);

        btnRechazar = (Button) v.findViewById(R.id.btnRechazar);
        btnCeceder = (Button) v.findViewById(R.id.btnCeceder);

        //Obtener estado de internet
        final String status = NetworkUtil.getConnectivityStatusString(getActivity());

        //Foto del visitante
        imgFoto = (ImageView) v.findViewById(R.id.imgFoto);

        //obtener el id del residencial
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read under the key "id_residencial"; a missing value leaves idResidencial null, and
        // SetAcceso puts it into its parameter map as it is.
        idResidencial = sharedPreferences.getString("id_residencial", null);

        // status is computed once above, so both buttons act on the connection state from when the
        // view was created, not from the moment of the click.
        btnRechazar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status.equals("Mobile") || status.equals("Wifi")) {
                    // "0" marks a rejection. It must be set before execute, because doInBackground
                    // reads the field on the worker thread, and onPostExecute tests the same field
                    // to choose its toast.
                    acceso = "0";
                    new SetAcceso().execute();
                }else{
                    Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                }

            }
        });

        btnCeceder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (status.equals("Mobile") || status.equals("Wifi")) {
                // "1" marks acceptance; the rest of the path is the same as for rejection.
                acceso = "1";
                new SetAcceso().execute();
                }else{
                    Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                }

            }
        });

        // The visitor is loaded only when the status is exactly "Mobile" or "Wifi". Otherwise the
        // views keep their inflated content and only a toast is shown.
        if (status.equals("Mobile") || status.equals("Wifi")) {
            new GetVisi().execute();
        }else{
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
        }

        return v;
    }

    //AsynTask

    /**
     * Consulta que recupera los datos del visitante y los muestra en pantalla
     */
    private String GET_VISITA;
    /**
     * Posts the visitor id to GET_VISITA and fills the views from the reply's "visitante" array.
     * The dialog is shown before the request and dismissed at the end of onPostExecute.
     */
    class GetVisi extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the shared pDialog field so onPostExecute can dismiss it. It is not
            // cancellable, so it stays up until the reply is handled.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Recuperando Visitante...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = null;

            try {

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("id", idVisi);

                // Any exception here is printed and the task yields null. onPostExecute then skips
                // all parsing and only closes the dialog, without a toast.
                json = jsonParser.makeHttpRequest(GET_VISITA, "POST", params);

                if (json != null) {
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        //Display the data in UI Thread
        @Override
        protected void onPostExecute(JSONObject json) {

            if (json != null) {
                try {
                    int success = json.getInt(TAG_SUCCESS);
                    // The message is read only as a check: a reply without "message" throws here,
                    // jumps to the catch and leaves the views empty.
                    json.getString(TAG_MESSAGE);

                    if (success == 1) {

                        arrVisitante = json.getJSONArray("visitante");

                        // Each element overwrites the same views, so with several elements the
                        // last one stays on screen. An empty array leaves the views unchanged.
                        for (int i = 0; i < arrVisitante.length(); i++) {
                            JSONObject c = arrVisitante.getJSONObject(i);
                            String nombre = c.getString("nombre");
                            String apellido_pa = c.getString("apellido_pa");
                            String apellido_ma = c.getString("apellido_ma");
                            // Each element must contain "tipo" even though it is not displayed; a
                            // missing key throws and stops the fill part-way.
                            c.getString("tipo");
                            String telefono = c.getString("telefono");
                            String marca = c.getString("marca");
                            String modelo = c.getString("modelo");
                            String email = c.getString("email");
                            String ine_ife = c.getString("ine_ife");
                            String placas = c.getString("placas");
                            String ruta_imagen = c.getString("ruta_imagen");

                            etNombreFre.setText(nombre);
                            etApellidoPa.setText(apellido_pa);
                            etApellidoMa.setText(apellido_ma);
                            etTelFre.setText(telefono);
                            tvVehiculo.setText(marca);
                            etEmailFre.setText(email);
                            etIDFre.setText(ine_ife);
                            tvPlacas.setText(placas);
                            tvModelo.setText(modelo);
                            // ruta_imagen is given to Glide as a complete address. An empty string
                            // shows the bundled user drawable instead.
                            if(!ruta_imagen.isEmpty()) {
                                Glide.with(getActivity())
                                        .load(ruta_imagen)
                                        .into(imgFoto);
                            }else{
                                imgFoto.setImageResource(R.drawable.user);
                            }

                        }
                    } else {
                        Toast.makeText(getActivity(), "Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached after success, failure, a caught exception and a null reply, so the dialog
            // is closed on each of those paths.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

        }
    }

    //ACEPTAR O CANCELAR VISITA

    /**
     * Este AsynTask esta realizado para aceptar o cancelar una visita a través del id a la residencia
     */
    private String SET_ACCESO;
    /**
     * Sends the resident's decision for this visit to SET_ACCESO, with the visitor id, the acceso
     * value set by the pressed button and the residential id.
     */
    class SetAcceso extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancellable and covers the buttons until the reply is handled.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Enviando Respuesta...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = null;
            try {

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("id", idVisi);
                params.put("acceso", acceso);
                params.put("residencial", idResidencial);

                // Concatenating with "" turns a null value into the text "null", since Log.d needs
                // a non-null message.
                Log.d("SOMEid", ""+idVisi);
                Log.d("SOMEacceso", acceso);
                Log.d("SOMEresidencial", ""+idResidencial);

                json = jsonParser.makeHttpRequest(SET_ACCESO, "POST", params);

                if (json != null) {
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(JSONObject json) {

            if (json != null) {
                try {
                    int success = json.getInt(TAG_SUCCESS);
                    json.getString(TAG_MESSAGE);

                    if (success == 1) {

                        // On success the host activity is finished in both branches, so the screen
                        // closes; only the toast text depends on acceso.
                        if(acceso.equals("1")){
                            Toast.makeText(getActivity(), "Acepto visita", Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }else{
                            Toast.makeText(getActivity(), "Rechazo visita", Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    } else {
                        // A success value other than 1 and a null reply both show this retry toast
                        // and leave the screen open, so either button can be pressed again.
                        Toast.makeText(getActivity(), "Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
            }

            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

        }

    }

}
