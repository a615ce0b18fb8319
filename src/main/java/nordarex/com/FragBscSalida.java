/*
 * Lets a guard look up visitors who are due to leave, by card number and/or surname, within the
 * residence stored under "id_Residencial". onClick insists on at least one of the two fields and a
 * mobile or Wi-Fi connection before it starts getResutls. That task posts the residence id and
 * both fields, then fills allResultados from the "visitante" array and binds a new SimpleAdapter.
 * Tapping a row opens fragConfSal in frame_vigilante with that row's id. The list, adapter and
 * progress dialog are fields shared by the task and its callbacks.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragBscSalida extends android.app.Fragment implements  View.OnClickListener{

    private ProgressDialog pDialog;
    private String GET_RESU;
    LinearLayout llBtnAction;
    EditText etNumTar,etApellido;
    Button btnBuscar;
    ListView lvResSa;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    /**
     * Null if the preference was never stored; it is sent as the residence filter on every search.
     */
    String idResidencia;

    View v;
    JSONArray arrControlA = null;
    SimpleAdapter adapter;
    // Hashmap for ListView
    ArrayList<HashMap<String, String>> allResultados = new ArrayList<HashMap<String, String>>();
    JsonParser jsonParser = new JsonParser();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_bsc_salida, container, false);
        GET_RESU = getResources().getString(R.string.url_data) + "getSalida.php";
        etNumTar = (EditText) v.findViewById(R.id.etNumTarS);
        etApellido = (EditText) v.findViewById(R.id.etApellidoS);
        llBtnAction = (LinearLayout) v.findViewById(R.id.llBtnAction);
        btnBuscar = (Button) v.findViewById(R.id.btnBuscar);
        lvResSa = (ListView) v.findViewById(R.id.lvResSa);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        idResidencia  = pref.getString("id_Residencial", null);
        Log.d("REsidencial",String.valueOf(idResidencia));

        btnBuscar.setOnClickListener(this);
        llBtnAction.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llBtnAction:
            case R.id.btnBuscar:
                // Either field alone is enough, and an empty one is sent as an empty string.
                if(!etNumTar.getText().toString().isEmpty() ||  !etApellido.getText().toString().isEmpty()){
                    String statusConex = NetworkUtil.getConnectivityStatusString(getActivity());
                    if (statusConex.equals("Mobile") || statusConex.equals("Wifi")) {
                        new getResutls().execute();
                    }else{
                        Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getActivity(), "Favor de ingresaro por lo menos uno de los dos datos", Toast.LENGTH_LONG).show();
                }

                break;
        }

    }
    /**
     * Runs the exit search; the fields' text is read again when the request is built, not when the
     * button was pressed.
     */
    class getResutls extends  AsyncTask<String, String, JSONObject>{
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
                params2.put("idRes", idResidencia);
                params2.put("tarjeton", etNumTar.getText().toString());
                params2.put("apellido", etApellido.getText().toString());
                JSONObject json = jsonParser.makeHttpRequest(GET_RESU, "POST", params2);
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
            String message = "";
            // Cleared before parsing so a failed reply leaves no old rows behind; the old adapter
            // is kept until a new one is set, so it is told of the change.
            allResultados.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            if (json != null) {

                try {
                    success = json.getInt(TAG_SUCCESS);
                    // Read before the success check, so a reply without a message key throws here,
                    // skipping both the rows and the "Sin Resultados" toast.
                    message = json.getString(TAG_MESSAGE);
                    if(success==1){
                        arrControlA = json.getJSONArray("visitante");
                        // With success 1 and an empty array, no rows are added and an empty
                        // adapter is set without a toast.
                        for (int i = 0; i < arrControlA.length(); i++){
                            JSONObject c = arrControlA.getJSONObject(i);
                            // creating new HashMap
                            HashMap<String, String> map = new HashMap<String, String>();
                            // adding each child node to HashMap key => value
                            String idFrecuente = c.getString("id");
                            String tarjeton = c.getString("tarjeton");
                            String apellido = c.getString("apellido");

                            map.put("id",idFrecuente);
                            map.put("tarjeton",tarjeton);
                            map.put("apellido",apellido);

                            allResultados.add(map);
                        }
                        // Binds tarjeton and apellido to the two row TextViews.
                        adapter = new SimpleAdapter(getActivity(), allResultados,
                                R.layout.res_bsc_salida_row, new String[] {"tarjeton","apellido"}, new int[] {
                                R.id.tvNumTar,R.id.tvApellido}) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);


                                return view;
                            }
                        };
                        lvResSa.setAdapter(adapter);
                        lvResSa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The position indexes allResultados, which backs the adapter just
                                // set.
                                String idSal =  allResultados.get(position).get("id");
                                Fragment fMenu = new fragConfSal();
                                FragmentManager fm = getFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("id_sal",idSal);
                                fMenu.setArguments(args);
                                // Kept on the back stack so Back returns to the search results.
                                fm.beginTransaction().replace(R.id.frame_vigilante,fMenu).addToBackStack(null)
                                        .commit();
                            }
                        });

                    }else{
                        //si no hay resultados
                        Toast.makeText(getActivity(), "Sin Resultados",Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Closes the non-cancelable dialog on every path, including a null reply.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }
}
