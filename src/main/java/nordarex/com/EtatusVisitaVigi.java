/*
 * Shows one visit and lets the user see or record its access decision. The arguments give the
 * visit id, apartment, tower and a title string, and the title text decides how btnAcceso looks.
 * Only a title containing "aun no" reveals the deny and grant buttons. Separately, when online,
 * GetVisi posts the id to getVisiSalida.php and fills the visitor fields and photo from the reply.
 * Deny and grant set acceso to "0" or "1" and run SetAcceso, which posts the id, acceso and
 * residential id to setAcceso.php. On success it returns to MainActivityVigi with CLEAR_TOP.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class EtatusVisitaVigi extends Fragment {

    View v;
    TextView tvApellidoPa, tvApellidoMa, tvNombres, tvTel, tvEmail, tvNumIfe, tvVehiculo, tvModelo, tvPlacas,tvDepart,tvTorre,tvTitulo;
    Button btnAcceso,btnCondeAcceso,btnNegarAcc;
    ImageView imgFoto;
    LinearLayout llBtnsAcceso;
    private ProgressDialog pDialog;
    JSONArray arrVisitante = null;
    /**
     * Both endpoint URLs are built in onCreateView from the url_data resource, before either task
     * can be started.
     */
    private String GET_VISITA,SET_ACCESO;
    JsonParser jsonParser = new JsonParser();
    ArrayList<HashMap<String, String>> allVisitante = new ArrayList<HashMap<String, String>>();
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    /**
     * acceso is set by the deny or grant click right before SetAcceso starts, and is read both in
     * its request and in onPostExecute. idRes comes from the "id_Residencial" preference and is
     * null if that key was never stored.
     */
    String id_visi,depa,acceso,torre,titulo,idRes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        v = inflater.inflate(R.layout.estatus_visita_vigi, container, false);

        GET_VISITA = getResources().getString(R.string.url_data)+"getVisiSalida.php";
        SET_ACCESO = getResources().getString(R.string.url_data)+"setAcceso.php";

        tvTitulo = (TextView)v.findViewById(R.id.tvTitulo);
        tvApellidoPa = (TextView)v.findViewById(R.id.tvApellidoPa);
        tvApellidoMa = (TextView)v.findViewById(R.id.tvApellidoMa);
        tvNombres = (TextView)v.findViewById(R.id.tvNombres);
        tvTel = (TextView)v.findViewById(R.id.tvTel);
        tvEmail = (TextView)v.findViewById(R.id.tvEmail);
        tvNumIfe = (TextView)v.findViewById(R.id.tvNumIfe);
        tvVehiculo = (TextView)v.findViewById(R.id.tvVehiculo);
        tvModelo = (TextView)v.findViewById(R.id.tvModelo);
        tvPlacas = (TextView)v.findViewById(R.id.tvPlacas);
        tvTorre = (TextView)v.findViewById(R.id.tvTorre);
        tvDepart = (TextView)v.findViewById(R.id.tvDepart);

        imgFoto = (ImageView)v.findViewById(R.id.imgFoto);
        btnAcceso = (Button)v.findViewById(R.id.btnAcceso);
        btnCondeAcceso = (Button)v.findViewById(R.id.btnCondeAcceso);
        btnNegarAcc = (Button)v.findViewById(R.id.btnNegarAcc);
        llBtnsAcceso = (LinearLayout)v.findViewById(R.id.llBtnsAcceso);
        // INVISIBLE keeps the row's space in the layout. Only the "aun no" branch below makes it
        // visible, so for every other title the deny and grant buttons stay hidden.
        llBtnsAcceso.setVisibility(View.INVISIBLE);



        // The arguments must hold "idVisi", "depa", "torre" and "titulo".
        Bundle mBundle = getArguments();
        // id_visi is the value sent as "id" to both getVisiSalida.php and setAcceso.php.
        id_visi = mBundle.getString("idVisi");
        depa = mBundle.getString("depa");
        tvDepart.setText(depa);
        torre = mBundle.getString("torre");
        tvTorre.setText(torre);
        // A list row whose acceso had no title passes none; it then keeps the layout default.
        titulo = mBundle.getString("titulo", "");

        // Read once for the background calls: below API 16 (JELLY_BEAN) setBackgroundDrawable is
        // used, because setBackground is not available there.
        final int sdk = android.os.Build.VERSION.SDK_INT;

        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(getActivity());
        idRes = userDetails.getString("id_Residencial", null);

        // These are substring checks tried in this order, so a title containing both "concedio"
        // and "aun no" gets the granted style. A title matching none leaves btnAcceso as laid out,
        // and the deny and grant buttons get no listeners.
        if(titulo.contains("concedio")){
            btnAcceso.setText("Concedio el acceso");
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btnAcceso.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_acceso1));
            } else {
                btnAcceso.setBackground(getResources().getDrawable(R.drawable.corners_acceso1));
            }
        }else if (titulo.contains("aun no")){
            btnAcceso.setText("Aun no concede el acceso");
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btnAcceso.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_acceso0));
            } else {
                btnAcceso.setBackground(getResources().getDrawable(R.drawable.corners_acceso0));
            }
            btnAcceso.setTextColor(Color.RED);
            llBtnsAcceso.setVisibility(View.VISIBLE);

            // Connectivity is sampled once here, when the view is built, and both click handlers
            // reuse this value instead of checking again at click time.
            final String status = NetworkUtil.getConnectivityStatusString(getActivity());

            btnNegarAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (status.equals("Mobile") || status.equals("Wifi")) {

                        // "0" records a denial; SetAcceso later reads the same value to choose the
                        // "Rechazo visita" toast.
                        acceso = "0";
                        new SetAcceso().execute();
                    }else {
                        Toast.makeText(getActivity(),"Favor de checar conexión a Internet",Toast.LENGTH_LONG).show();

                    }

                }
            });


            btnCondeAcceso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (status.equals("Mobile") || status.equals("Wifi")) {

                        // "1" records a grant and selects the "Acepto visita" toast in SetAcceso.
                        acceso = "1";
                        new SetAcceso().execute();
                    }else {
                        Toast.makeText(getActivity(),"Favor de checar conexión a Internet",Toast.LENGTH_LONG).show();

                    }

                }
            });

        }else if(titulo.contains("nego")){
            btnAcceso.setText("Nego Acceso");
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                btnAcceso.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_acceso0));
            } else {
                btnAcceso.setBackground(getResources().getDrawable(R.drawable.corners_acceso0));
            }
            btnAcceso.setTextColor(Color.RED);
        }


        // A second, separate connectivity check gates loading the visitor details; it runs
        // whatever the title is.
        final String status = NetworkUtil.getConnectivityStatusString(getActivity());

        if (status.equals("Mobile") || status.equals("Wifi")) {

                new GetVisi().execute();

        }else {
            Toast.makeText(getActivity(),"Favor de checar conexión a Internet",Toast.LENGTH_LONG).show();

        }


        // The status button returns to MainActivityVigi with "where" set to "estatusvigi".
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an instance already in the task
        // instead of stacking a new one on top.
        btnAcceso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainActivityVigi.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("where", "estatusvigi");
                startActivity(intent);
            }
        });



        return v;
    }


    /**
     * Loads the visitor details for id_visi behind a non-cancelable progress dialog. onPostExecute
     * dismisses that dialog on every outcome, including a null reply.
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
        protected JSONObject doInBackground(String... params) {

            try {
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("id", id_visi);
                JSONObject json = jsonParser.makeHttpRequest(GET_VISITA, "POST", params2);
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

                    // A missing key or wrong type throws into the catch below, which only logs;
                    // the fields set so far stay, and the dialog is still dismissed after the try.
                    int success = json.getInt(TAG_SUCCESS);
                    String message = json.getString(TAG_MESSAGE);


                    if (success == 1) {
                        arrVisitante = json.getJSONArray("visitante");
                        // Each element writes to the same views, so with several entries the
                        // screen ends on the last one. An empty array leaves the fields as they
                        // were.
                        for (int i = 0; i < arrVisitante.length(); i++) {
                            JSONObject c = arrVisitante.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // getString throws for any absent key, so one missing field stops the
                            // filling at that entry.
                            String nombre = c.getString("nombre");
                            String apellido_pa = c.getString("apellido_pa");
                            String apellido_ma = c.getString("apellido_ma");
                            String tipo = c.getString("tipo");
                            String telefono = c.getString("telefono");
                            String marca = c.getString("marca");
                            String modelo = c.getString("modelo");
                            String email = c.getString("email");
                            String ine_ife = c.getString("ine_ife");
                            String fch_entrada = c.getString("fch_entrada");
                            String placas = c.getString("placas");
                            String ruta_imagen = c.getString("ruta_imagen");

                            // tipo "1", "2" and "3" set a title; any other value leaves tvTitulo
                            // at its layout text.
                            if(tipo.equals("1")){
                                tvTitulo.setText("Visitante Frecuente");
                            }else if(tipo.equals("2")){
                                tvTitulo.setText("Visitante");
                            }else if(tipo.equals("3")){
                                tvTitulo.setText("Proveedor de servicios");
                            }
                            tvNombres.setText(nombre);
                            tvApellidoPa.setText(apellido_pa);
                            tvApellidoMa.setText(apellido_ma);
                            tvTel.setText(telefono);
                            tvVehiculo.setText(marca);
                            tvEmail.setText(email);
                            tvNumIfe.setText(ine_ife);
                            tvPlacas.setText(placas);
                            tvModelo.setText(modelo);

                            // An empty ruta_imagen shows the bundled user drawable; otherwise
                            // Glide loads ruta_imagen into imgFoto asynchronously.
                            if(!ruta_imagen.isEmpty()){


                                Glide.with(getActivity())
                                        .load(ruta_imagen)
                                        .into(imgFoto);

                            }else {
                                imgFoto.setImageResource(R.drawable.user);
                            }




                        }
                    } else {

                        Toast.makeText(getActivity(),"Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();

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
     * Posts the decision held in acceso. It shares the pDialog field with GetVisi, and each task
     * dismisses whatever dialog pDialog refers to when it finishes.
     */
    class SetAcceso extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Enviando Respuesta...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("id", id_visi);
                // residencial carries idRes from the preferences, which may be null.
                params2.put("acceso",acceso);
                params2.put("residencial",idRes);
                JSONObject json = jsonParser.makeHttpRequest(SET_ACCESO, "POST", params2);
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
                    String message = json.getString(TAG_MESSAGE);


                    // Both decisions navigate back the same way and differ only in their toast.
                    if (success == 1) {
                        if(acceso.equals("1")){
                            Toast.makeText(getActivity(),"Acepto visita", Toast.LENGTH_LONG).show();

                            //goo to main
                            Intent intent = new Intent(getActivity(), MainActivityVigi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("where", "estatusvigi");
                            startActivity(intent);
                        }

                        if(acceso.equals("0")){
                            Toast.makeText(getActivity(),"Rechazo visita", Toast.LENGTH_LONG).show();
                            //goo to main
                            Intent intent = new Intent(getActivity(), MainActivityVigi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("where", "estatusvigi");
                            startActivity(intent);

                        }

                    } else {

                        Toast.makeText(getActivity(),"Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A null reply, when the parser returned null or threw in doInBackground, gets the
                // same generic toast as success != 1.
                Toast.makeText(getActivity(),"Algo Salio mal intente de nuevo más tarde", Toast.LENGTH_LONG).show();
            }


            // Reached after every branch above, so the blocking dialog is dismissed whatever the
            // outcome.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

        }
    }



}
