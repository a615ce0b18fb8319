/*
 * Shows the detail of one access record. onCreateView reads the record id from the arguments under
 * id_acc and starts getVisit, which POSTs it to getVisitante.php through JsonParser. On success,
 * the reply's visitante array fills the resident, visitor, vehicle and time fields, and Glide
 * loads the photo. On any other reply the screen shows a toast and reopens the QR scanner so
 * another code can be read. A non-cancelable progress dialog covers the screen for the whole
 * request and is closed after the reply is handled.
 */
package nordarex.com;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragConfAcc extends Fragment {

    TextView tvFamilia, tvDepaSal, etApellidoPaSal, tvApellidoMaSal, tvNombresSal,
            tvMarcaVeh, tvTelSal, tvModeloSal, tvEmailSal, tvPlacasSal, tvNumIfeSal, tvFchEntrada,
            tvHoraEntraSal, tvHoraSal, tvTarjeton, tvTituloTipo;

    String id_acc;

    ImageView imvFotoSal;

    View v;

    private String GET_VISI;
    private ProgressDialog pDialog;

    JsonParser jsonParser = new JsonParser();

    ArrayList<HashMap<String, String>> getVisitante = new ArrayList<>();

    JSONArray arrVisitante;

    /**
     * The photo URL is kept in a field rather than a local, so the thumbnail's click listener can
     * load it again in the enlarged dialog.
     */
    String ruta_imagen;

    /**
     * Reply key whose integer value must be 1 for the record to be shown.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_conf_ecceso, container, false);

        // Built from the url_data string resource plus the endpoint name before the task starts,
        // because doInBackground reads it.
        GET_VISI = getResources().getString(R.string.url_data) + "getVisitante.php";

        tvFamilia = (TextView)v.findViewById(R.id.tvFamiliaSal);
        tvDepaSal = (TextView)v.findViewById(R.id.tvDepaSal);
        tvTituloTipo = (TextView)v.findViewById(R.id.tvTituloTipo);
        etApellidoPaSal = (TextView)v.findViewById(R.id.etApellidoPaSal);
        tvApellidoMaSal = (TextView)v.findViewById(R.id.tvApellidoMaSal);
        tvNombresSal = (TextView)v.findViewById(R.id.tvNombresSal);
        tvMarcaVeh = (TextView)v.findViewById(R.id.tvMarcaVeh);
        tvTelSal = (TextView)v.findViewById(R.id.tvTelSal);
        tvModeloSal = (TextView)v.findViewById(R.id.tvModeloSal);
        tvEmailSal = (TextView)v.findViewById(R.id.tvEmailSal);
        tvPlacasSal = (TextView)v.findViewById(R.id.tvPlacasSal);
        tvNumIfeSal = (TextView)v.findViewById(R.id.tvNumIfeSal);
        tvFchEntrada = (TextView)v.findViewById(R.id.tvFchEntrada);
        tvHoraEntraSal = (TextView)v.findViewById(R.id.tvHoraEntraSal);
        tvHoraSal = (TextView)v.findViewById(R.id.tvHoraSal);
        tvTarjeton = (TextView)v.findViewById(R.id.tvTarjeton);

        imvFotoSal = (ImageView)v.findViewById(R.id.imvFotoSal);

        Bundle extras = getArguments();
        // The caller must set the arguments with an id_acc string; it is the only input of the
        // request.
        id_acc = extras.getString("id_acc");

        new getVisit().execute();

        return v;
    }

    /**
     * Fetches one access record in the background and binds it on the UI thread; the views above
     * are written only in onPostExecute.
     */
    class getVisit extends AsyncTask<String, String, JSONObject> {

        /**
         * Antes de comenzar en segundo plano Mostrar Diálogo de progreso
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Recuperando datos...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Obteniendo los datos del visitante
         * */
        protected JSONObject doInBackground(String... args) {

            try {

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("id", id_acc);

                //Obteniendo el JSON
                JSONObject json = jsonParser.makeHttpRequest(GET_VISI, "POST", params);

                if (json != null){
                    return json;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null covers both a failed request and an exception; onPostExecute then skips all
            // binding and only closes the dialog.
            return null;

        }

        /**
         * Despues de completar procesando el background cerramos el diálogo
         */
        protected void onPostExecute(JSONObject json) {
            if(json != null) {
                try {

                    int success = json.getInt(TAG_SUCCESS);

                    if (success == 1) {

                        arrVisitante = json.getJSONArray("visitante");

                        // Every value starts empty, so the setText calls below always get a
                        // string, even for keys that were not read.
                        String id = "";

                        String res_apellido_pa = "";
                        String res_apellido_ma = "";
                        String res_torre = "";

                        String nombre = "";
                        String apellido_pa = "";
                        String apellido_ma = "";

                        String telefono = "";
                        String tipo = "";
                        ruta_imagen = "";
                        String email = "";
                        String ine_ife = "";

                        String marca = "";
                        String modelo = "";
                        String placas = "";

                        String fecha_entrada = "";
                        String fecha_salida = "";
                        String tarjeton = "";

                        String num_depa = "";

                        // Each pass overwrites the same variables, so with several elements the
                        // screen shows the last one.
                        for (int i = 0; i < arrVisitante.length(); i++) {
                            //Conectar el JSONObject
                            JSONObject c = arrVisitante.getJSONObject(i);

                            id = c.getString("id");

                            res_apellido_pa = c.getString("res_apellido_pa");
                            res_apellido_ma = c.getString("res_apellido_ma");
                            res_torre = c.getString("res_torre");

                            nombre = c.getString("nombre");
                            apellido_pa = c.getString("apellido_pa");
                            apellido_ma = c.getString("apellido_ma");

                            telefono = c.getString("telefono");
                            tipo = c.getString("tipo");
                            // The reply holds only a file name, which is appended to a fixed image
                            // folder URL; once this line runs, ruta_imagen is never empty.
                            ruta_imagen = "http://residencial.example/admin/AppConexion/imgsInvitados/"+c.getString("ruta_imagen");
                            email = c.getString("email");
                            ine_ife = c.getString("ine_ife");

                            marca = c.getString("marca");
                            modelo = c.getString("modelo");
                            placas = c.getString("placas");

                            fecha_entrada = c.getString("fecha_entrada");
                            fecha_salida = c.getString("fecha_salida");
                            tarjeton = c.getString("tarjeton");

                            num_depa = c.getString("num_depa");

                        }

                        // The family line joins the resident's two surnames with a space.
                        tvFamilia.setText(res_apellido_pa + " " + res_apellido_ma);

                        // The entry stamp is split at spaces into a date part and a time part,
                        // e.g. "<day> <time>" gives fecha <day> and entrad <time>; each part fills
                        // its own field.
                        String[] entrada = fecha_entrada.split(" ");
                        String fecha = entrada[0];
                        String entrad = entrada[1];

                        String[] salida = fecha_salida.split(" ");
                        // Only the time part of the exit stamp is shown; an empty or space-less
                        // fecha_salida (no exit yet) shows no time.
                        String sali = salida.length > 1 ? salida[1] : "";

                        tvFchEntrada.setText(fecha);
                        tvHoraEntraSal.setText(entrad);
                        tvHoraSal.setText(sali);
                        // Tower and apartment are joined into one line, e.g. tower T and apartment
                        // 5 give "T - Departamento: 5".
                        tvDepaSal.setText(res_torre + " - Departamento: " + num_depa);
                        tvMarcaVeh.setText(marca);
                        tvModeloSal.setText(modelo);
                        tvPlacasSal.setText(placas);
                        tvTarjeton.setText(tarjeton);

                        tvEmailSal.setText(email);

                        // The email field is made visible before the type check, so it shows for
                        // every tipo, including 3 and unknown codes.
                        tvEmailSal.setVisibility(View.VISIBLE);

                        // tipo is a code string: 1 is a frequent visit, 2 a guest and 3 a service
                        // provider; any other value leaves the title as the layout sets it.
                        if(tipo.equals("1")){
                            tvEmailSal.setVisibility(View.VISIBLE);
                            tvEmailSal.setText(email);
                            tvTituloTipo.setText("VISITA FRECUENTE");
                        }else if(tipo.equals("2")){
                            tvEmailSal.setText(email);
                            tvEmailSal.setVisibility(View.VISIBLE);
                            tvTituloTipo.setText("INVITADO");
                        }else if(tipo.equals("3")){
                            tvTituloTipo.setText("PROVEEDOR DE SERVICIO");
                        }

                        tvNombresSal.setText(nombre);
                        etApellidoPaSal.setText(apellido_pa);
                        tvApellidoMaSal.setText(apellido_ma);

                        tvTelSal.setText(telefono);
                        tvNumIfeSal.setText(ine_ife);

                        // ruta_imagen is empty only when the array had no elements, because the
                        // loop always adds the folder prefix; in that case the default user
                        // drawable is shown.
                        if(!ruta_imagen.isEmpty()) {
                            Glide.with(getActivity()).load(ruta_imagen).into(imvFotoSal);
                            // Tapping the thumbnail opens a dialog with the open_image layout and
                            // loads the same URL into its larger image view.
                            imvFotoSal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.setContentView(R.layout.open_image);

                                    ImageView image = (ImageView) dialog.findViewById(R.id.goProDialogImage);
                                    Glide.with(getActivity())
                                            .load(ruta_imagen)
                                            .into(image);
                                    dialog.show();
                                }
                            });
                        }else{
                            imvFotoSal.setImageResource(R.drawable.user);
                        }

                    } else {
                        Toast.makeText(getActivity(), "Sin Resultados", Toast.LENGTH_LONG).show();
                        // The integrator is built on the activity, so the scan result goes to the
                        // hosting activity and not to this fragment; orientation is unlocked and
                        // ScannQR is the capture screen.
                        IntentIntegrator integrator = new IntentIntegrator(getActivity());
                        integrator.setOrientationLocked(false);
                        integrator.setCaptureActivity(ScannQR.class);
                        integrator.initiateScan();
                    }

                } catch (Exception e) {
                    // Any parse or lookup error while binding is only printed; the dialog is still
                    // closed below.
                    e.printStackTrace();
                }
            }

            // dismiss the dialog
            if (pDialog != null && pDialog.isShowing()) {
                // This runs after the binding, so the dialog stays up until the screen is filled;
                // it also runs for null replies.
                pDialog.dismiss();
            }
        }

    }
}
