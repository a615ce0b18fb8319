/*
 * Fetches the visitor access notices for the residential complex saved in preferences and lists
 * them for the guard. onCreateView reads the complex id and builds the endpoint URL, then starts
 * getNoti only when connectivity reports "Mobile" or "Wifi". getNoti posts the id on a worker
 * thread. Back on the UI thread, it turns each entry of the "visitante" array into a row map in
 * allNoti and binds those maps through a SimpleAdapter. Tapping a row swaps EtatusVisitaVigi into
 * frame_vigilante with that row's id, tower, flat and title, and puts the swap on the back stack.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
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

public class FragListNotiVigi extends Fragment {
    private ProgressDialog pDialog;

    // JSON parser class
    JsonParser jsonParser = new JsonParser();
    // JSONArray
    JSONArray arrNoti = null;

    /**
     * Set in onCreateView before getNoti starts, and read by doInBackground, so the task must not
     * run before the view is created.
     */
    private String GET_NOTI;

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    ListView lvNoti;
    View v;
    ImageView imgNoti;

    /**
     * One list is shared by the adapter, getView and the click listener, and list positions index
     * straight into it. Each row map holds idVisi, idResidente, torre, depa and, for known acceso
     * values, titulo.
     */
    ArrayList<HashMap<String, String>> allNoti = new ArrayList<HashMap<String, String>>();

    String idRes;

    SimpleAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_noti, container, false);
        GET_NOTI = getResources().getString(R.string.url_data)+"getNotiVigi.php";
        // A new list on each view creation keeps rows loaded into an earlier view from
        // reappearing.
        allNoti = new ArrayList<HashMap<String, String>>();
        lvNoti = (ListView)v.findViewById(R.id.lvNoti);

        String status = NetworkUtil.getConnectivityStatusString(getActivity());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The value is null when the preference was never stored; it is then put into the request
        // params as is.
        idRes = pref.getString("id_Residencial", null);
        // With any other status, only a toast is shown and the list stays empty.
        if (status.equals("Mobile")||status.equals("Wifi")) {

            new getNoti().execute();

        }else Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();

        return v;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the views are touched only in the first two.
     */
    class getNoti extends AsyncTask<String, String, JSONObject> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Obteniendo Notificaciones...");
            pDialog.setIndeterminate(false);
            // Cancelling only closes the dialog; the request keeps running and onPostExecute still
            // fires.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Returns the parsed response. It returns null when the parser gives null or any exception
         * is thrown, and onPostExecute treats both cases as a failed fetch.
         */
        protected JSONObject doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("idResidencial", idRes);


                Log.d("request", "starting");
                JSONObject json = jsonParser.makeHttpRequest(
                        GET_NOTI, "POST", params);

                if (json != null) {
                    Log.d("JSON result", json.toString());

                    return json;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // This is always the empty string here; it is used only as the text of the failure log
            // lines.
            String file_url = "";
			/**
             * Updating parsed JSON data into ListView
			 * */

            if ((pDialog != null) && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // The user may have cancelled the dialog and left the screen while the request ran.
            if (!isAdded()) return;
            if (json != null) {
                try {
                    // A missing or non-numeric "success" throws JSONException, which is only
                    // printed below, so no toast appears.
                    int success = json.getInt(TAG_SUCCESS);


                    if (success == 1) {
                        arrNoti = json.getJSONArray("visitante");
                        for (int i = 0; i < arrNoti.length(); i++) {
                            JSONObject c = arrNoti.getJSONObject(i);

                            // Storing each json item in variable
                            HashMap<String, String> map = new HashMap<String, String>();
                            String idVisi    = c.getString("id");
                            String idResidente = c.getString("id_user");
                            String nombreTo = c.getString("torre");
                            String nombreDe = c.getString("depa");
                            String acceso = c.getString("acceso");


                            map.put("idVisi", idVisi);
                            map.put("idResidente", idResidente);
                            map.put("torre", nombreTo);
                            map.put("depa", nombreDe);

                            // Example: acceso "1", torre "B", depa "204" gives "Torre: B Depa: 204
                            // concedio el acceso". Any value other than "1", "2" or "0" leaves the
                            // map with no "titulo".
                            if (acceso.equals("1")){
                                map.put("titulo", "Torre: " + nombreTo + " Depa: " +nombreDe+ " concedio el acceso");
                            }else if (acceso.equals("2")){
                                map.put("titulo", "Torre: " + nombreTo + " Depa: " +nombreDe+ " aun no concede el acceso");
                            }
                            else if (acceso.equals("0")){
                                map.put("titulo", "Torre: " + nombreTo + " Depa: " +nombreDe+ " nego el acceso");
                            }



                            // adding HashList to ArrayList
                            allNoti.add(map);
                        }
                        // Keys are paired by index with view ids: "titulo" fills tvTitulo and
                        // "lugar" fills tvTorre.
                        adapter = new SimpleAdapter(
                                getActivity(), allNoti,
                                R.layout.noti_row, new String[]{"titulo", "lugar"},
                                new int[]{R.id.tvTitulo, R.id.tvTorre}){
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                // The field is overwritten on every getView call, so it ends up
                                // holding the image of whichever row was bound last.
                                imgNoti = (ImageView)view.findViewById(R.id.imgNoti);
                                // A row is green only when its title contains "concedio", i.e.
                                // acceso "1"; "2", "0" and rows with no title show red.
                                if (String.valueOf(allNoti.get(position).get("titulo")).contains("concedio")){
                                    imgNoti.setImageResource(R.drawable.cricle_green);
                                }else imgNoti.setImageResource(R.drawable.circle_red);

                                return view;
                            }
                        };
                        lvNoti.setAdapter(adapter);
                        lvNoti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The position indexes allNoti directly because the adapter was
                                // built on that same list.
                                String s = allNoti.get(position).get("idVisi");
                                String st = allNoti.get(position).get("torre");
                                String sd = allNoti.get(position).get("depa");
                                String sti = allNoti.get(position).get("titulo");
                                Fragment frag = new EtatusVisitaVigi();
                                FragmentManager manager = getFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("idVisi",s);
                                args.putString("torre", st);
                                args.putString("depa", sd);
                                args.putString("titulo",sti);
                                frag.setArguments(args);
                                // Adding the replace to the back stack lets Back return to this
                                // list.
                                manager.beginTransaction().replace(R.id.frame_vigilante, frag).addToBackStack(null).commit();
                            }
                        });


                    } else {
                        // Any success value other than 1 logs the failure and shows the same toast
                        // as a null response.
                        Log.d("Failure", file_url);
						Toast.makeText(getActivity(), "Falló en recibir datos",Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Parse errors are only printed. The dialog is already dismissed and no toast
                    // is shown, and rows added before the error stay in allNoti but are not bound,
                    // because setAdapter is never reached.
                    e.printStackTrace();

                }

            } else {
                Log.d("Failure", file_url);
                Toast.makeText(getActivity(), "Falló en recibir datos",Toast.LENGTH_LONG).show();
            }

        }

    }
}
