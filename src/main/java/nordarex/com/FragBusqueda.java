/*
 * Lets a guard pick a tower and type an apartment number, then opens FragResBus with those two
 * values as arguments. On view creation it reads the residential id from default shared
 * preferences and, when online, runs FillSpinner. FillSpinner POSTs that id to the
 * TorresyDepas.php endpoint through JsonParser and fills the tower spinner with the names it
 * returns. The search button and the action layout send the same pair of values, so the spinner
 * must be filled before a tower can be chosen.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragBusqueda extends Fragment {

    View v;

    Spinner spCondominios;
    /**
     * Tower objects from the last successful reply; set in onPostExecute and read right after to
     * build the spinner items.
     */
    JSONArray arrDatos;

    Button btnBuscar;

    EditText etNumDepa;

    private ProgressDialog pDialog;


    JsonParser jsonParser = new JsonParser();
    /**
     * Full endpoint URL, built in onCreateView before the task can run, because doInBackground
     * reads it off the UI thread.
     */
    private String GET_DATOS;

    String idRes;

    LinearLayout llBtnAction;

    /**
     * Key of the integer status in the server reply; only the value 1 counts as success.
     */
    private static final String TAG_SUCCESS = "success";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_busqueda, container, false);

        // The base URL comes from the url_data string resource and the endpoint name is appended,
        // so changing the server only needs the resource.
        GET_DATOS = getResources().getString(R.string.url_data) + "TorresyDepas.php";

        spCondominios = (Spinner)v.findViewById(R.id.spCondominios);
        btnBuscar = (Button)v.findViewById(R.id.btnBuscar);

        etNumDepa = (EditText)v.findViewById(R.id.etNumDepa);

        llBtnAction = (LinearLayout)v.findViewById(R.id.llBtnAction);

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This is null if no id_Residencial was saved, and the value is then put into the request
        // parameters as it is.
        idRes = shared.getString("id_Residencial", null);

        // Get the current status
        String status = NetworkUtil.getConnectivityStatusString(getActivity());

        // Only load the data when connected through mobile or wifi
        if (!status.equals("Mobile") && !status.equals("Wifi")) {
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
        }else{
            // The spinner is filled only when connected; offline it stays empty, and the click
            // handlers then pass an empty tower.
            new FillSpinner().execute();
        }

        // This button and llBtnAction below run the same navigation, so a change here must be
        // repeated there.
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FragResBus();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle extras = new Bundle(); //Instantiating Bundle Object
                // Passes the spinner's display text, which is the tower name from the reply, not
                // an index or an id.
                extras.putString("torre", spCondominios.getSelectedItem() == null ? "" : spCondominios.getSelectedItem().toString());
                // The apartment number is sent as typed; an empty field is not blocked here.
                extras.putString("depa", etNumDepa.getText().toString());

                fragment.setArguments(extras);
                // Replaces whatever is in frame_vigilante with the result screen and records the
                // step on the back stack, so Back returns to this search form.
                fragmentManager.beginTransaction().replace(R.id.frame_vigilante, fragment).addToBackStack(null).commit();
            }
        });

        llBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FragResBus();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle extras = new Bundle(); //Instantiating Bundle Object
                extras.putString("torre", spCondominios.getSelectedItem() == null ? "" : spCondominios.getSelectedItem().toString());
                extras.putString("depa", etNumDepa.getText().toString());

                fragment.setArguments(extras);
                fragmentManager.beginTransaction().replace(R.id.frame_vigilante, fragment).addToBackStack(null).commit();
            }
        });

        return v;
    }

    /**
     * Runs the tower request off the UI thread: it shows a cancelable progress dialog, does the
     * POST in doInBackground, then parses the reply and fills the spinner on the UI thread in
     * onPostExecute.
     */
    class FillSpinner extends AsyncTask<String, String, JSONObject> {

        /**
         * Antes de comenzar en segundo plano Mostrar Diálogo de progreso
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Obteniendo Departamentos");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Obteniendo los datos de los Departamentos
         * */
        protected JSONObject doInBackground(String... args) {

            try {

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("id_resi", idRes);
                Log.d("request", "starting");

                //Obteniendo el JSON
                JSONObject json = jsonParser.makeHttpRequest(GET_DATOS, "POST", params);

                if (json != null){
                    Log.d("JSON result", json.toString());
                    return json;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null stands for both a failed request and an exception; onPostExecute treats it as a
            // failure because success then stays 0.
            return  null;

        }

        /**
         * Despues de completar procesando el background cerramos el diálogo
         */
        protected void onPostExecute(JSONObject json) {
            // dismiss the dialog
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Defaults to failure, so a null reply or a missing success key falls through to the
            // error toast.
            int success = 0;
            String message = "";

            if(json != null) {
                try {

                    success = json.getInt(TAG_SUCCESS);

                    // Each element is expected to be an object with a nombre field, e.g.
                    // [{"nombre":"Torre A"}] gives one spinner item, Torre A.
                    arrDatos = json.getJSONArray("torres");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (success == 1) {

                List<String> spinnerArray = new ArrayList<String>();

                try {
                    for (int i = 0; i < arrDatos.length(); i++) {

                        //Conectar el JSONObject
                        JSONObject c = arrDatos.getJSONObject(i);

                        //Obteniendo los Nodos de los JSON
                        String titulo = c.getString("nombre");


                        //Creando un nuevo objeto Hashmap
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("nombre", titulo);
                        spinnerArray.add(titulo);
                        Log.d("nombre", titulo);
                    }

                    // Spinner items keep the reply order, and each is the plain nombre string,
                    // which is what the click handlers later read back.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                            getActivity(), android.R.layout.simple_spinner_item, spinnerArray);

                    spCondominios.setAdapter(spinnerArrayAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.d("Failure", message);
                // Shown for any reply other than success 1, including a network failure, and the
                // spinner is left without items.
                Toast.makeText(getActivity(), "Falló en recibir datos", Toast.LENGTH_LONG).show();
            }

        }

    }
}
