/*
 * Lets a guard search the accesses granted in the residence stored under "id_Residencial",
 * filtering by tower, apartment number and name. onCreateView builds both endpoint URLs and, when
 * online, starts FillSpinner, which fills the tower spinner from the server. A click on the search
 * button or action bar takes the current inputs into fields and starts GetAllVisitantes. That task
 * posts them, turns each returned guest into a map in allResultados and binds a new SimpleAdapter.
 * Tapping a row opens FragConfAcc in frame_vigilante, passing the row's id. Both tasks share the
 * pDialog field for their progress dialogs.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragAccBsc extends android.app.Fragment implements  View.OnClickListener{
    View v;
    private ProgressDialog pDialog;
    /**
     * Search endpoint used by GetAllVisitantes; GET_DATOS below is the tower list endpoint used by
     * FillSpinner.
     */
    private String GET_COTROL;
    private String GET_DATOS;
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    LinearLayout llBtnAction;

    /**
     * Last parsed "invitados" array; arrDatos holds the last "torres" array.
     */
    JSONArray arrResultados = null;
    JSONArray arrDatos = null;

    // Hashmap for ListView
    ArrayList<HashMap<String, String>> allResultados = new ArrayList<HashMap<String, String>>();

    JsonParser jsonParser = new JsonParser();

    /**
     * Search inputs copied on the UI thread in onClick and then read by the background request.
     */
    String torre,depa,nombre,idRes;

    Spinner spTorres;
    EditText etNumDepa,etBuscarName;
    Button btnBuscar;

    ListView lvResAcc;
    SimpleAdapter adapter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_bsc_ecceso, container, false);
        GET_COTROL = getResources().getString(R.string.url_data) + "getRegistrosVigiNew.php";
        GET_DATOS = getResources().getString(R.string.url_data) + "TorresyDepas.php";
        spTorres = (Spinner) v.findViewById(R.id.spTorres);
        etNumDepa = (EditText) v.findViewById(R.id.etNumDepa);
        etBuscarName = (EditText) v.findViewById(R.id.etBuscarName);
        lvResAcc = (ListView) v.findViewById(R.id.lvResAcc);
        llBtnAction = (LinearLayout) v.findViewById(R.id.llBtnAction);
        btnBuscar = (Button) v.findViewById(R.id.btnBuscar);

        llBtnAction.setOnClickListener(this);
        btnBuscar.setOnClickListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null if the preference has never been written; the value is sent as the residence filter
        // in both requests.
        idRes = pref.getString("id_Residencial", null);

        // The tower list loads only when on mobile data or Wi-Fi. Otherwise the spinner stays
        // empty, and a search then goes out with no tower.
        String statusConex = NetworkUtil.getConnectivityStatusString(getActivity());
        if (statusConex.equals("Mobile") || statusConex.equals("Wifi")) {
            new FillSpinner().execute();
        }else{
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();

        }
        return v;
    }



    @Override
    public void onClick(View v) {
        // Both views trigger the same search.
        switch (v.getId()){
            case R.id.llBtnAction:
            case R.id.btnBuscar:

                // The list is cleared before each search so results do not pile up across
                // searches, and the list view is told so that it shows no stale rows.
                allResultados.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                // Sends the selected spinner text, which can be the "Seleccione:" placeholder if
                // no tower was chosen, or an empty text if the tower list never loaded.
                torre = spTorres.getSelectedItem() == null ? "" : spTorres.getSelectedItem().toString();
                depa = etNumDepa.getText().toString();
                nombre = etBuscarName.getText().toString();

                new GetAllVisitantes().execute();
                break;
        }
    }

    /**
     * Fetches matching accesses and builds the list rows. A failed or empty reply leaves any
     * earlier adapter on screen, emptied when the search started.
     */
    class GetAllVisitantes extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Recuperando Listado...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected JSONObject doInBackground(String... params) {
            try {
                HashMap<String, String> params2 = new HashMap<String, String>();
                params2.put("idRes", idRes);
                params2.put("torre", torre);
                params2.put("depa", depa);
                params2.put("nombre", nombre);
                // Posts the residence, tower, apartment and name, any of which may be empty.
                JSONObject json = jsonParser.makeHttpRequest(GET_COTROL, "POST", params2);
                if (json != null) {

                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(JSONObject json) {
            int success = 0;

            if (json != null) {

                try {
                    success = json.getInt(TAG_SUCCESS);
                    // Rows are built only when success is 1 and the array has at least one entry;
                    // otherwise a toast is shown and no new adapter is set.
                    if (success ==1){
                        arrResultados = json.getJSONArray("invitados");
                        if(arrResultados.length()>=1){
                            for (int i = 0; i< arrResultados.length();i++){
                                JSONObject c = arrResultados.getJSONObject(i);
                                // creating new HashMap
                                HashMap<String, String> map = new HashMap<String, String>();
                                // adding each child node to HashMap key => value
                                String idVisi  = c.getString("id");
                                String nombre = c.getString("nombre");
                                String apellido_pa = c.getString("apellido_pa");
                                String tipo = c.getString("tipo");
                                String fecha_entrada = c.getString("fecha_entrada");
                                // Every entry's image name is appended to a fixed folder URL to
                                // form the address Glide loads.
                                String ruta_imagen = "http://images.example/admin/AppConexion/imgsInvitados/" + c.getString("ruta_imagen");

                                map.put("id",idVisi);
                                // The list shows first name and first surname joined by a space.
                                String nameCom = nombre+" "+apellido_pa;
                                map.put("nombre",nameCom);
                                map.put("tipo",tipo);
                                map.put("ruta_imagen",ruta_imagen);

                                // Expects date and time separated by a space; the first token
                                // becomes fecha and the second hora, so the value must contain
                                // that space for parts[1] to exist.
                                String[] parts = fecha_entrada.split(" ");
                                String fecha = parts[0];
                                String hora = parts[1];

                                map.put("fecha",fecha);
                                map.put("hora",hora);
                                // The type code sets the label: "1" gives "Visita Frecuente", "2"
                                // gives "Invitado", and any other value gives the service provider
                                // label.
                                if(tipo.equals("1")){
                                    map.put("tipoVisi","Visita Frecuente");
                                }else if(tipo.equals("2")){
                                    map.put("tipoVisi","Invitado");
                                }else{
                                    map.put("tipoVisi","Proveedor de Servicio.");
                                }



                                allResultados.add(map);
                            }
                            // Binds the keys nombre, tipoVisi, fecha and hora to the four row
                            // TextViews in that order; getView adds the profile image, which
                            // SimpleAdapter cannot bind from a URL.
                            adapter = new SimpleAdapter(getActivity(), allResultados,
                                    R.layout.accesos_vigi_row, new String[] {"nombre","tipoVisi","fecha","hora"}, new int[] {
                                    R.id.tvNombre,R.id.tvTipoVisita,R.id.tvFecha,R.id.tvHora}) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);

                                    ImageView imgIconMensja = (ImageView) view.findViewById(R.id.profile_image);

                                    // Reads the image URL from the same list and position the row
                                    // was built from.
                                    String urlImg = allResultados.get(position).get("ruta_imagen");

                                    if(!urlImg.isEmpty()){
                                        Glide.with(getActivity())
                                                .load(urlImg)
                                                .into(imgIconMensja);
                                    }else{
                                        imgIconMensja.setImageResource(R.drawable.user);
                                    }
                                    return view;
                                }
                            };
                            // A new adapter and click listener replace the old ones on each
                            // successful search.
                            lvResAcc.setAdapter(adapter);
                            lvResAcc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The position indexes allResultados, which still holds this
                                    // search's rows.
                                    String idAcc =  allResultados.get(position).get("id");
                                    Fragment fMenu = new FragConfAcc();
                                    FragmentManager fm = getFragmentManager();
                                    Bundle args = new Bundle();
                                    args.putString("id_acc",idAcc);
                                    fMenu.setArguments(args);
                                    // Added to the back stack so Back returns to this search
                                    // screen.
                                    fm.beginTransaction().replace(R.id.frame_vigilante,fMenu).addToBackStack(null)
                                            .commit();

                                }
                            });

                        }else{
                            Toast.makeText(getActivity(),"Sin Accesos otorgados",Toast.LENGTH_LONG).show();
                        }

                    }else{
                        Toast.makeText(getActivity(),"Sin Accesos otorgados",Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Runs on every path, including JSON errors caught above, so the non-cancelable dialog
            // always closes.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Loads the residence's towers into spTorres, with a placeholder as the first entry.
     */
    class FillSpinner extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares the pDialog field with GetAllVisitantes; this dialog can be cancelled by the
            // user, unlike the search dialog.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Obteniendo Torres");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
        protected JSONObject doInBackground(String... params) {
            try {
                HashMap<String, String> params2 = new HashMap<String, String>();
                params2.put("id_resi",idRes);
                Log.d("request", "starting");
                JSONObject json = jsonParser.makeHttpRequest(GET_DATOS, "POST", params2);
                if (json != null) {

                    Log.d("JSON result", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(JSONObject json) {
            int success = 0;
            String message = "";
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            } if (json != null) {

                try {
                    success = json.getInt(TAG_SUCCESS);
                    // If "success" is missing, this line is skipped and success stays 0; if
                    // "torres" is missing, success may already be 1 while arrDatos keeps its
                    // earlier value.
                    arrDatos = json.getJSONArray("torres");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (success == 1) {
                List<String> spinnerArray =  new ArrayList<String>();
                try {
                    JSONObject c = null;
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The placeholder sits at index 0 and tower names follow in server order, so a
                    // search without a chosen tower sends the placeholder text.
                    spinnerArray.add("Seleccione:");
                    for(int i = 0; i<arrDatos.length();i++){
                        c = arrDatos.getJSONObject(i);

                        String nombre = c.getString("nombre");
                        map.put("nombre", nombre);
                        spinnerArray.add(nombre);
                        Log.d("nombre",nombre);
                    }

                    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                            getActivity(), android.R.layout.simple_spinner_dropdown_item , spinnerArray);
                    // Replaces any earlier spinner adapter, so the list is rebuilt on each load.
                    spTorres.setAdapter(adapter2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                // message is never assigned from the reply, so an empty string is logged.
                Log.d("Failure", message);
                Toast.makeText(getActivity(), "Falló en recibir datos",Toast.LENGTH_LONG).show();
            }
        }
    }
}
