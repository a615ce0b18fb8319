/*
 * Shows the details of one registered visit and records its exit. On creation the fragment reads
 * the visit id from its arguments. If a mobile or Wi-Fi connection is reported, it runs GetVisi,
 * which posts the id to the lookup endpoint and copies the returned visitor fields into the bound
 * views. Tapping the action button or its surrounding layout runs SetSalida, which posts the same
 * id to the exit endpoint and, on success, opens MainActivityVigi. Both tasks share the pDialog
 * field and the id_sal value, and the views must be bound before GetVisi's onPostExecute fills
 * them.
 */
package nordarex.com;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views; the photo view starts with this listener, but
 * onClick has no case for it, so the photo does nothing until GetVisi replaces its listener.
 */
public class fragConfSal extends Fragment implements View.OnClickListener {
    View v;
    JsonParser jsonParser = new JsonParser();
    /**
     * Full endpoint URLs built in onCreateView by appending a script name to the url_data string
     * resource; both stay null until then.
     */
    private String GET_VISITA, SET_SALIDA;
    TextView tvFamilia, tvDepaSal, etApellidoPaSal, tvApellidoMaSal, tvNombresSal, tvTelSal, tvMarcaVeh,
            tvModeloSal, tvEmailSal, tvPlacasSal, tvNumIfeSal, tvHoraEntraSal, tvTituloTipo;
    Button btnAccionInSal;
    ImageView imvFotoSal;
    /**
     * id_sal is read once from the arguments and sent as the "id" parameter by both tasks;
     * ruta_imagen holds the image file name of the last visitor parsed and is read again when the
     * photo is tapped.
     */
    String id_sal, ruta_imagen;
    JSONArray arrVisitante;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    /**
     * Shared by both tasks: each onPreExecute replaces it, and each onPostExecute dismisses
     * whatever dialog it holds at that moment.
     */
    private ProgressDialog pDialog;
    ArrayList<HashMap<String, String>> allVisitante = new ArrayList<>();
    LinearLayout llBtnActionSal;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_conf_salida, container, false);
        // The script name is concatenated directly, so the url_data resource must already end with
        // a path separator for the joined URL to be valid.
        GET_VISITA = this.getResources().getString(R.string.url_data) + "getVisiSalida.php";
        SET_SALIDA = this.getResources().getString(R.string.url_data) + "setSalida.php";
        tvFamilia = (TextView) v.findViewById(R.id.tvFamiliaSal);
        tvDepaSal = (TextView) v.findViewById(R.id.tvDepaSal);
        etApellidoPaSal = (TextView) v.findViewById(R.id.etApellidoPaSal);
        tvApellidoMaSal = (TextView) v.findViewById(R.id.tvApellidoMaSal);
        tvNombresSal = (TextView) v.findViewById(R.id.tvNombresSal);
        tvMarcaVeh = (TextView) v.findViewById(R.id.tvMarcaVeh);
        tvTelSal = (TextView) v.findViewById(R.id.tvTelSal);
        tvModeloSal = (TextView) v.findViewById(R.id.tvModeloSal);
        tvEmailSal = (TextView) v.findViewById(R.id.tvEmailSal);
        tvPlacasSal = (TextView) v.findViewById(R.id.tvPlacasSal);
        tvNumIfeSal = (TextView) v.findViewById(R.id.tvNumIfeSal);
        tvHoraEntraSal = (TextView) v.findViewById(R.id.tvHoraEntraSal);
        tvTituloTipo = (TextView) v.findViewById(R.id.tvTituloTipo);
        imvFotoSal = (ImageView) v.findViewById(R.id.imvFotoSal);
        // Set before any data is loaded; onClick ignores this id, so the photo stays inert unless
        // GetVisi installs its own listener.
        imvFotoSal.setOnClickListener(this);
        btnAccionInSal = (Button) v.findViewById(R.id.btnAccionInSal);
        btnAccionInSal.setOnClickListener(this);
        llBtnActionSal = (LinearLayout) v.findViewById(R.id.llBtnActionSal);
        llBtnActionSal.setOnClickListener(this);
        // Precondition: the fragment must be created with an arguments Bundle holding "id_sal",
        // since the call is made on that Bundle directly and both requests send this value.
        id_sal = this.getArguments().getString("id_sal");
        // Only the strings "Mobile" and "Wifi" count as connected; any other status skips the
        // lookup and leaves the views at their layout defaults.
        String conType = NetworkUtil.getConnectivityStatusString(getActivity());
        if (conType.equals("Mobile") || conType.equals("Wifi")){
            new GetVisi().execute();
        } else {
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // The button and its container layout share one case, so tapping either area sends the
        // same exit request; other ids fall through with no action.
        switch (v.getId()) {
            case R.id.btnAccionInSal:
            case R.id.llBtnActionSal:
                String conType = NetworkUtil.getConnectivityStatusString(getActivity());
                if (conType.equals("Mobile") || conType.equals("Wifi")){
                    new SetSalida().execute();
                } else {
                    Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * Records the exit for id_sal: shows a progress dialog, posts the id off the UI thread, then
     * navigates or warns back on the UI thread.
     */
    class SetSalida extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Guardando Salida...");
            pDialog.setIndeterminate(false);
            // Non-cancelable, so the user cannot dismiss it and tap the action again while the
            // request runs; only onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("id", id_sal);
                // A null reply and a thrown exception both end in a null return, which
                // onPostExecute reports as an error.
                JSONObject json = jsonParser.makeHttpRequest(SET_SALIDA, "POST", params);
                if (json != null) {
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    // getInt and getString throw if either key is missing, which lands in the
                    // catch below without any toast.
                    int success = result.getInt(TAG_SUCCESS);
                    String message = result.getString(TAG_MESSAGE);
                    if (success == 1) {
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivityVigi in the task
                        // and finishes the activities above it; the intent carries the value
                        // "login" under the "where" key.
                        Intent intent = new Intent(getActivity(), MainActivityVigi.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("where", "login");
                        startActivity(intent);
                    } else{
                        Toast.makeText(getActivity(), "Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
            }
            // Placed after every branch, including a caught exception, so the dialog is closed
            // however the reply turned out.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }


    /**
     * Loads the visitor for id_sal and fills the views; unlike SetSalida, a null reply here ends
     * with no toast, only the dialog being closed.
     */
    class GetVisi extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Recuperando Visitante...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("id", id_sal);
                // Same request shape as SetSalida: a single "id" parameter posted to GET_VISITA,
                // with any failure turned into null.
                JSONObject json = jsonParser.makeHttpRequest(GET_VISITA, "POST", params);
                if (json != null) {
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    int success = result.getInt(TAG_SUCCESS);
                    String message = result.getString(TAG_MESSAGE);
                    if (success == 1) {
                        // The reply must hold a "visitante" array; a missing key here or any
                        // missing field below throws and is caught, leaving the views partly
                        // filled.
                        arrVisitante = result.getJSONArray("visitante");
                        // Every element writes into the same views, so with several entries the
                        // last one is what stays on screen; an empty array leaves them untouched.
                        for (int i = 0; i < arrVisitante.length(); i++) {
                            JSONObject objJo = arrVisitante.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            String  res_ap   = objJo.getString("res_apellido_pa");
                            String  res_apm  = objJo.getString("res_apellido_ma");
                            String  res_torre= objJo.getString("res_torre");
                            String  apellido_pa= objJo.getString("apellido_pa");
                            String  apellido_ma= objJo.getString("apellido_ma");
                            String  nombre= objJo.getString("nombre");
                            String  tipo= objJo.getString("tipo");
                            String  telefono= objJo.getString("telefono");
                            String  marca= objJo.getString("marca");
                            String  modelo= objJo.getString("modelo");
                            String  email= objJo.getString("email");
                            String  ine_ife= objJo.getString("ine_ife");
                            String  fch_entrada= objJo.getString("fch_entrada");
                            String  placas= objJo.getString("placas");
                            ruta_imagen = objJo.getString("ruta_imagen");

                            // tipo "1", "2" and "3" map to three titles; any other value keeps
                            // whatever title the layout or an earlier element set.
                            if (tipo.equals("1")){
                                tvTituloTipo.setText("Visitante Frecuente");
                            }else if (tipo.equals("2")){
                                tvTituloTipo.setText("Visitante");
                            }else if (tipo.equals("3")){
                                tvTituloTipo.setText("Proveedor de servicios");
                            }
                            // Joined with one space, e.g. "X" and "Y" give "X Y"; an empty second
                            // part leaves a trailing space.
                            String familia = res_ap + " " + res_apm;
                            tvFamilia.setText(familia);
                            tvDepaSal.setText(res_torre);
                            etApellidoPaSal.setText(apellido_pa);
                            tvApellidoMaSal.setText(apellido_ma);
                            tvNombresSal.setText(nombre);
                            tvTelSal.setText(telefono);
                            tvMarcaVeh.setText(marca);
                            tvEmailSal.setText(email);
                            tvNumIfeSal.setText(ine_ife);
                            tvHoraEntraSal.setText(fch_entrada);
                            tvPlacasSal.setText(placas);
                            tvModeloSal.setText(modelo);

                            // A non-empty file name loads the photo from the server's image folder
                            // and makes it tappable; an empty one shows the bundled user drawable
                            // instead.
                            if (!ruta_imagen.isEmpty()) {
                                Glide.with(getActivity()).load("http://visitas.example/admin/AppConexion/imgsInvitados/" + ruta_imagen).into(imvFotoSal);
                                // Replaces the fragment as the photo's click listener; the handler
                                // reads the ruta_imagen field at tap time, so it shows the file of
                                // the last parsed element.
                                imvFotoSal.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // custom dialog
                                        final Dialog dialog = new Dialog(getActivity());
                                        // Shows the same image in a separate dialog built from the
                                        // open_image layout, loaded again by Glide into that
                                        // layout's image view.
                                        dialog.setContentView(R.layout.open_image);
                                        // set the custom dialog image
                                        ImageView image = (ImageView) dialog.findViewById(R.id.goProDialogImage);
                                        Glide.with(getActivity()).load("http://visitas.example/admin/AppConexion/imgsInvitados/" + ruta_imagen).into(image);
                                        dialog.show();
                                    }
                                });

                            }else {
                                // Unless an earlier element installed the photo listener, the
                                // listener from creation stays in place, so tapping the
                                // placeholder does nothing.
                                imvFotoSal.setImageResource(R.drawable.user);
                            }

                        }
                    } else{
                        Toast.makeText(getActivity(), "Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on every outcome, including a null reply or a parse exception, so the
            // non-cancelable dialog is closed once the task ends.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }
}
