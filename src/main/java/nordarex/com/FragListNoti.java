/*
 * Lists notifications for the resident whose id is stored under idUser in default shared
 * preferences, loading them once per view creation when the connection status is Mobile or Wifi.
 * The getNotiR task posts that id, then on the UI thread dismisses the dialog, stops if the
 * fragment is no longer attached, and turns each reply entry into a row with a title, a place line
 * and a noti marker. Only rows marked "entrar" respond to a tap, opening ActivityNoti for that
 * visit. A stored "nuevo" flag of "si" is consumed after a successful load and replays a tap on
 * the first row.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragListNoti extends Fragment {


    /**
     * A single field holds the dialog, so a newer task replaces the reference and only the last
     * dialog shown is dismissed by it.
     */
    private ProgressDialog pDialog;
    JsonParser jsonParser = new JsonParser();
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    SimpleAdapter adapter;
    View v;
    ListView lvNoti;
    String idRes;
    ImageView imgNoti;
    ArrayList<HashMap<String, String>> allNoti = new ArrayList<HashMap<String, String>>();
    JSONArray arrNoti;

    private String GET_NOTI;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_noti, container, false);

        GET_NOTI = getResources().getString(R.string.url_data)
                + "getNotiResi.php";
        lvNoti = (ListView) v.findViewById(R.id.lvNoti);
        imgNoti = (ImageView) v.findViewById(R.id.imgNoti);
        // onPostExecute only appends rows, so clearing here keeps a recreated view of the same
        // fragment from showing rows from an earlier load twice.
        allNoti.clear();
        idRes = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("idUser", null);

        final String status = NetworkUtil.getConnectivityStatusString(getActivity());
        if (!status.equals("Mobile") && !status.equals("Wifi")) {
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();}
        else {
            new getNotiR().execute();
        }


        return v;
    }

    class getNotiR extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Obteniendo Notificaciones...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Returns null on any exception or empty reply, which onPostExecute reports as "Falló en
         * recibir datos".
         */
        protected JSONObject doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();

                // The stored idUser is posted under the name idResidente.
                params.put("idResidente", idRes);

                Log.d("request", "starting");

                JSONObject json = jsonParser.makeHttpRequest(GET_NOTI, "POST",
                        params);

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


            // The dialog is closed before the isAdded check so it is dismissed even when the
            // screen was left.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // The user may have left the screen while the request ran.
            if (!isAdded()) return;

            if (json != null) {
                HashMap<String, String> map;
                try {
                    int success = json.getInt(TAG_SUCCESS);


                    if (success == 1) {
                        arrNoti = json.getJSONArray("visitante");
                        // Rows are appended to allNoti without clearing it here; the clear in
                        // onCreateView is what resets the list.
                        for (int i = 0; i < (arrNoti.length()); i++) {

                            JSONObject c = arrNoti.getJSONObject(i);
                            map = new HashMap<String, String>();



                            String idVisi = c.getString("id");
                            // This reply uses res_torre and res_depa where the guard list reads
                            // torre and depa.
                            String nombreTo = c.getString("res_torre");
                            String nombreDe = c.getString("res_depa");
                            String tipo = c.getString("tipo");
                            String accion = c.getString("accion");
                            String nombre = c.getString("nombre");


                            map.put("idVisi", idVisi);
                            map.put("torre", nombreTo);
                            map.put("depa", nombreDe);
                            // For torre "A" and depa "101" the place line reads "Torre: A
                            // Departamento: 101".
                            String lugar = "Torre: " + nombreTo + " Departamento: " + nombreDe;
                            map.put("lugar", lugar);
                            // An empty accion is the only case marked "entrar", which is the one
                            // value a tap acts on.
                            if (accion.isEmpty()) {

                                map.put("titulo", "Tienes un nuevo visitante");
                                map.put("noti", "entrar");
                            }else{

                                // These six checks are separate ifs but each pairs a distinct
                                // accion and tipo, so at most one matches; tipo 1 and 2 give the
                                // same text, so accion "salio" with tipo "3" and nombre "N" gives
                                // "Proveedor de servicio: N salió".
                                if(accion.equals("llego")&& tipo.equals("2")){

                                    map.put("titulo", "Tú visita: " + nombre +" llegó");
                                    map.put("noti", "siaccion");
                                }
                                if(accion.equals("llego")&& tipo.equals("1")){

                                    map.put("titulo", "Tú visita: " + nombre +" llegó");
                                    map.put("noti", "siaccion");
                                }
                                if(accion.equals("llego")&& tipo.equals("3")){
                                    map.put("titulo", "Proveedor de servicio: " + nombre + " llegó");
                                    map.put("noti", "siaccion");
                                }
                                if(accion.equals("salio")&& tipo.equals("2")){
                                    map.put("titulo", "Tú visita: " + nombre +" salió");
                                    map.put("noti", "siaccion");
                                }
                                if(accion.equals("salio")&& tipo.equals("1")){

                                    map.put("titulo", "Tú visita: " + nombre +" salió");
                                    map.put("noti", "siaccion");
                                }
                                if(accion.equals("salio")&& tipo.equals("3")){

                                    map.put("titulo", "Proveedor de servicio: " + nombre +" salió");
                                    map.put("noti", "siaccion");
                                }

                            }


                            // A row with an accion or tipo outside these cases has neither titulo
                            // nor noti.
                            allNoti.add(map);

                        }

                        // titulo is bound to tvTitulo and lugar to tvTorre.
                        adapter = new SimpleAdapter(getActivity(), allNoti,
                                R.layout.noti_row, new String[] { "titulo", "lugar"

                        }, new int[] { R.id.tvTitulo, R.id.tvTorre }) {

                            @Override
                            public View getView(int position,
                                                View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);



                                return view;

                            }

                        };
                        lvNoti.setAdapter(adapter);

                        lvNoti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {


                                String s = allNoti.get(position).get("idVisi");
                                // noti is null for rows whose accion and tipo matched no case;
                                // a tap on them does nothing.
                                String noti = allNoti.get(position).get("noti");

                                // Rows marked "siaccion" only inform; tapping them does nothing.
                                if("entrar".equals(noti)){
                                    Intent intet = new Intent(getActivity(),ActivityNoti.class);
                                    // ActivityNoti receives tipo "nuevo" and the visit id taken
                                    // from the tapped row.
                                    intet.putExtra("tipo","nuevo");
                                    intet.putExtra("idVisi",s);
                                    startActivity(intet);
                                }


                            }});

                        // A pending "nuevo" flag opens the first notification automatically once
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String nuevo = prefs.getString("nuevo", null);
                        if (nuevo != null && nuevo.equals("si")) {
                            SharedPreferences.Editor editor = prefs
                                    .edit();
                            // The flag is reset before the replayed tap so it fires once; apply
                            // updates the in-memory value at once and writes to disk in the
                            // background.
                            editor.putString("nuevo", "no");
                            editor.apply();
                            // This simulates a tap on the first row, if there is one, which opens
                            // ActivityNoti only if that row's noti is "entrar".
                            if (!allNoti.isEmpty()) lvNoti.performItemClick(lvNoti.getChildAt(0), 0, lvNoti.getItemIdAtPosition(0));
                        }

                    }else{

                        // Any success value other than 1 is treated as having no notifications,
                        // and no adapter is set.
                        Toast.makeText(getActivity(), "Sin Notificaciones",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // If an entry lacks a key, the rows parsed before it stay in allNoti without
                    // being shown.
                    e.printStackTrace();
                }
            } else {

                Toast.makeText(getActivity(), "Falló en recibir datos",
                        Toast.LENGTH_LONG).show();
            }

        }
    }

}
