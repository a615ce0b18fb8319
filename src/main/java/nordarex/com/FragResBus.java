/*
 * Searches the residential complex by tower and/or apartment for the guard, listing the visitors
 * registered there and the resident family found. onCreateView reads the "torre" and "depa"
 * arguments and wires two entries to a new-visit form. It starts GetAllFrecuentes when the
 * connection status is "Mobile" or "Wifi". The task posts the residential id and the search
 * criteria, then fills the list and the family header from the reply's "visitante" and "residente"
 * arrays. idResidente, set while that reply is handled, is what the registration entries pass on,
 * so it is null until a reply containing a resident arrives. Choosing a listed visitor restarts
 * MainActivityVigi with that visitor's id.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragResBus extends Fragment {

    
    View v;
    Button btnRegistro;
    TextView tvFamilia, tvDepa;
    LinearLayout llNoExisten, llBtnAction;
    ListView lvResultados;
    /**
     * sTorre and sDepa hold the search arguments; either may be empty but must not be null, since
     * isEmpty is called on both.
     */
    String idRes, idResidente, sTorre, sDepa;
    SimpleAdapter adapter;
    /**
     * Search mode set in doInBackground: 3 for tower plus apartment, 1 for tower only, 2 for
     * apartment only.
     */
    int sTipoBus;

    private ProgressDialog pDialog;
    JsonParser jsonParser = new JsonParser();
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    //Declara JSONArray
    JSONArray arrControlA, arrResi;
    /**
     * Rows for the list adapter, each a map with "id", "nombre", "tipo" and "ruta_imagen". It is
     * cleared before each successful fill, so rows don't pile up.
     */
    ArrayList<HashMap<String, String>> allResultados = new ArrayList<HashMap<String, String>>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_res_bus, container, false);

        GET_RESUL = getResources().getString(R.string.url_data)+"buscar_visitante.php";

        tvFamilia = (TextView) v.findViewById(R.id.tvFamilia);
        tvDepa =  (TextView) v.findViewById(R.id.tvDepa);

        llNoExisten = (LinearLayout) v.findViewById(R.id.llNoExisten);
        llBtnAction = (LinearLayout) v.findViewById(R.id.llBtnAction);

        btnRegistro = (Button) v.findViewById(R.id.btnRegistro);

        lvResultados = (ListView) v.findViewById(R.id.lvResultados);

        //Obtener variables del fragmento
        sTorre = getArguments().getString("torre");
        sDepa = getArguments().getString("depa");

        // With no apartment given, the family header and the lower registration entry are hidden;
        // INVISIBLE keeps their layout space. The failure branch of the task makes llBtnAction
        // visible again.
        if(sDepa.isEmpty()){
            llBtnAction.setVisibility(View.INVISIBLE);
            tvFamilia.setVisibility(View.INVISIBLE);
            tvDepa.setVisibility(View.INVISIBLE);
        }

        //Click al botón de registro nuevo
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the new-visit form in frame_vigilante, passing idResidente from the last
                // handled reply. addToBackStack lets Back return to these results.
                Fragment fragment = new FragNewVisVig();
                android.app.FragmentManager fragmentManager = getFragmentManager();

                Bundle args = new Bundle();
                args.putString("idResidente", idResidente );

                fragment.setArguments(args);

                fragmentManager.beginTransaction()
                        .replace(R.id.frame_vigilante, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        //Click al boton de registro nuevo pero el cual se encuentra debajo
        llBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as btnRegistro, reached from the lower action area.
                Fragment fragment = new FragNewVisVig();
                android.app.FragmentManager fragmentManager = getFragmentManager();

                Bundle args = new Bundle();
                args.putString("idResidente", idResidente);

                fragment.setArguments(args);

                fragmentManager.beginTransaction()
                        .replace(R.id.frame_vigilante, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        //recupera el id del residencial gurdado con sharedPreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read under the key "id_Residencial"; a missing value gives null, which is then posted as
        // "idRes".
        idRes = sharedPreferences.getString("id_Residencial", null);

        //Revisa la conexión a internet
        final String status = NetworkUtil.getConnectivityStatusString(getActivity());

        // Only the status strings "Mobile" and "Wifi" start the search. Otherwise a toast is shown
        // and the list stays empty.
        if (status.equals("Mobile") || status.equals("Wifi")) {
            new GetAllFrecuentes().execute();
        }else{
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
        }

        return v;
    }

    /**
     * Consulta que busca los visitantes y el residente por torre y/o departamento
     */
    private String GET_RESUL;
    /**
     * Runs the search off the UI thread and renders the result. The dialog shown in onPreExecute
     * is dismissed at the end of onPostExecute.
     */
    class GetAllFrecuentes extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Buscando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = null;

            try {

                HashMap<String, String> params = new HashMap<String, String>();

                // idRes is always sent; the other parameters depend on which criteria are
                // non-empty.
                params.put("idRes", idRes);

                //Torre y departamento
                if(!sTorre.isEmpty() && !sDepa.isEmpty())  {
                    params.put("tipo", "3");
                    params.put("torre", sTorre);
                    params.put("depa", sDepa);

                    sTipoBus = 3;

                }else if(!sTorre.isEmpty()){
                    params.put("torre", sTorre);
                    params.put("tipo", "1");

                    sTipoBus = 1;
                }else if(!sDepa.isEmpty()){
                    params.put("depa", sDepa);
                    params.put("tipo","2");

                    sTipoBus = 2;
                }


                json = jsonParser.makeHttpRequest(GET_RESUL, "POST", params);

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
                    json.getString(TAG_MESSAGE);

                    // Both arrays are read before success is checked, so the reply must contain
                    // "visitante" and "residente" even on failure. Without them the catch below
                    // runs and nothing is shown.
                    arrControlA = json.getJSONArray("visitante");
                    arrResi = json.getJSONArray("residente");

                    if(success == 1) {

                        llNoExisten.setVisibility(View.GONE);

                        allResultados.clear();

                        for (int i = 0; i < arrControlA.length(); i++) {
                            JSONObject c = arrControlA.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();

                            String idVisi = c.getString("id");
                            String nombre = c.getString("nombre");
                            String tipo = c.getString("tipo");
                            String ruta_imagen = c.getString("ruta_imagen");

                            map.put("id", idVisi);
                            map.put("nombre", nombre);
                            // Type codes become labels: "1" gives Visita Frecuente, "2" gives
                            // Visita, and any other value, including an unexpected one, gives
                            // Proveedor de servicio.
                            if(tipo.equals("1")) {
                                tipo = "Visita Frecuente";
                            }else if(tipo.equals("2")){
                                tipo = "Visita";
                            }else{
                                    tipo = "Proveedor de servicio";
                            }
                            map.put("tipo", tipo);
                            map.put("ruta_imagen", ruta_imagen);

                            allResultados.add(map);

                        }

                        // Each resident overwrites the header and idResidente, so with several
                        // residents the last one is shown and passed to the registration form.
                        for (int y = 0; y < arrResi.length(); y++) {
                            JSONObject c = arrResi.getJSONObject(y);

                            idResidente = c.getString("id");
                            Log.d("SOME", "*****"+idResidente);
                            String apellido_pa = c.getString("apellido_pa");
                            String apellido_ma = c.getString("apellido_ma");
                            String torre = c.getString("torre");
                            String depa = c.getString("depa");

                            tvFamilia.setText(apellido_pa+" "+apellido_ma);
                            tvDepa.setText("Torre: "+torre+" - Departamento: "+depa);

                        }

                        // The adapter binds "nombre" and "tipo" into each row. getView is
                        // overridden to add the photo and to hide the row's tvAccion text.
                        adapter = new SimpleAdapter(getActivity(), allResultados,
                                R.layout.frecuente_row, new String[] {"nombre", "tipo"}, new int[]
                                {R.id.tvNombre, R.id.tvTipoVisita}) {
                            public View getView(int position, View convertView, ViewGroup parent) {

                                View view = super.getView(position, convertView, parent);

                                //Foto del visitante
                                ImageView imgIconMensja = (ImageView) view.findViewById(R.id.profile_image);
                                TextView tvAccion = (TextView) view.findViewById(R.id.tvAccion);
                                tvAccion.setVisibility(View.INVISIBLE);

                                // The lookup uses the row's position in allResultados, the same
                                // list given to the adapter, so the image matches the row. Here
                                // ruta_imagen is only a file name appended to a fixed server
                                // folder path; an empty value shows the user drawable.
                                String imgVisi = allResultados.get(position).get("ruta_imagen");

                                if(!imgVisi.isEmpty()){
                                    Log.d("ImgResBus", "http://servidor.example/admin/AppConexion/imgsInvitados/"+imgVisi);
                                    Glide.with(getActivity())
                                            .load("http://servidor.example/admin/AppConexion/imgsInvitados/"+imgVisi)
                                            .into(imgIconMensja);
                                }else{
                                    imgIconMensja.setImageResource(R.drawable.user);
                                }

                                return view;
                            }
                        };

                        lvResultados.setAdapter(adapter);

                        lvResultados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Example: tapping a row whose id is "42" puts "FragRes---42" into
                                // the "where" extra. The current activity and its affinity stack
                                // are finished before MainActivityVigi is started.
                                String idVisi = allResultados.get(position).get("id");
                                Log.d("IDVIS", idVisi);

                                Intent intent = new Intent(getActivity(), MainActivityVigi.class);
                                intent.putExtra("where", "FragRes---"+idVisi);
                                getActivity().finish();
                                getActivity().finishAffinity();
                                startActivity(intent);

                            }
                        });

                        llNoExisten.setVisibility(View.GONE);

                    } else {

                        // On a failure reply the resident data is still shown and the list is
                        // hidden so the guard can register a new visit. An unknown apartment has
                        // no resident, and the guard is sent back to the search.
                        if(arrResi.length() == 0){
                            Toast.makeText(getActivity(), "Este departamento no existe", Toast.LENGTH_LONG).show();
                            getActivity().onBackPressed();
                        }
                        // When residents are present, the header and idResidente are filled as in
                        // the success branch, so the registration entries pass that resident's id.
                        for (int y = 0; y < arrResi.length(); y++) {
                            JSONObject c = arrResi.getJSONObject(y);

                            idResidente = c.getString("id");
                            Log.d("SOME:", "***:"+idResidente);

                            String apellido_pa = c.getString("apellido_pa");
                            String apellido_ma = c.getString("apellido_ma");
                            String torre = c.getString("torre");
                            String depa = c.getString("depa");

                            tvFamilia.setText(apellido_pa+" "+apellido_ma);
                            tvDepa.setText("Torre: "+torre+" - Departamento: "+depa);

                        }

                        // Shows the lower registration entry even when onCreateView hid it for a
                        // search without an apartment. The visitor list is removed from the layout
                        // with GONE.
                        llBtnAction.setVisibility(View.VISIBLE);
                        lvResultados.setVisibility(View.GONE);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached after a null reply and after a caught exception as well, so the dialog is
            // closed on those paths too.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }
}
