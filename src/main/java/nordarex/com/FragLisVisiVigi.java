/*
 * Shows a guard's list of visitors for one residential complex, fetched from a server and narrowed
 * by letters typed in a search box. onCreateView builds the request URL, reads the complex id from
 * default shared preferences and starts a getNotiS task if the connection status is Mobile or
 * Wifi; each text change stores the text in sLetras and starts another task. The task posts both
 * values, then on the UI thread rebuilds the shared allNoti rows from the reply and installs a new
 * adapter that colors each access status and loads a photo with Glide. Tapping a row opens
 * EtatusVisitaVigi with that row's id, tower, apartment and status.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragLisVisiVigi extends Fragment {


	private ArrayList<String> mStringList;
	JsonParser jsonParser = new JsonParser();

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	SimpleAdapter adapter;
	View v;
	ListView lvVisitnatesVigi;
	EditText etBuscar;
	String idRes, sLetras;
	ArrayList<HashMap<String, String>> allNoti = new ArrayList<HashMap<String, String>>();
	JSONArray arrNoti;

	private String GET_NOTI;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.frag_visitantes_vigi, container, false);

		// The endpoint is the base address from the url_data string resource with getNotiVigi.php
		// appended.
		GET_NOTI = getResources().getString(R.string.url_data)
				+ "getNotiVigi.php";
		lvVisitnatesVigi = (ListView) v.findViewById(R.id.lvVisitantesVigi);
		etBuscar = (EditText) v.findViewById(R.id.etBuscar);
		
		sLetras = "";
		// Status is read once here and captured by the text watcher, so every later search reuses
		// this value.
		final String status = NetworkUtil
				.getConnectivityStatusString(getActivity());
		idRes = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("id_Residencial", null);

        if (!status.equals("Mobile") && !status.equals("Wifi")) {
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();}
        else{
                new getNotiS().execute();
            }

		// Each change in the search text reloads the list filtered by the typed letters
		etBuscar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// sLetras is a field read by doInBackground when the task runs, so a task posts
				// whatever text is current at that moment.
				sLetras = s.toString();
				
				
				if (!status.equals("Mobile") && !status.equals("Wifi")) {
		            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();}
		        else{
		               new getNotiS().execute();
		            }

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		
		return v;
	}

	class getNotiS extends AsyncTask<String, String, JSONObject> {
		// Each request keeps its own dialog, so typing quickly leaves none of them on screen.
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Obteniendo Visitantes...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected JSONObject doInBackground(String... args) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("idResidencial", idRes);
				// The server receives the raw search text, which is empty on the first load.
				params.put("sLetras", sLetras);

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

			// A thrown exception or a null reply both end here, and onPostExecute turns null into
			// the failure toast.
			return null;

		}

		protected void onPostExecute(JSONObject json) {

			// The current adapter wraps this same list, so clearing and notifying empties the
			// visible list at once; after a failed reply it stays empty.
			allNoti.clear();
			if (adapter != null) adapter.notifyDataSetChanged();

			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			if (json != null) {
				HashMap<String, String> map;
				try {
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						// A reply without the "visitante" array throws JSONException, caught
						// below, which leaves the list empty with no toast.
						arrNoti = json.getJSONArray("visitante");
						mStringList = new ArrayList<String>();
						// Any entry missing one of these keys makes getString throw and stops the
						// loop; rows added before it stay in allNoti but no new adapter is set.
						for (int i = 0; i < (arrNoti.length()); i++) {
							JSONObject c = arrNoti.getJSONObject(i);
							map = new HashMap<String, String>();
							String idVisi = c.getString("id");
							String idResidente = c.getString("id_user");
							String nombreTo = c.getString("torre");
							String nombreDe = c.getString("depa");
							String acceso = c.getString("acceso");
							String nombre = c.getString("nombre");
							String tipo = c.getString("tipo");
							String ruta_imagen = c.getString("ruta_imagen");

							map.put("idVisi", idVisi);
							map.put("idResidente", idResidente);
							map.put("torre", nombreTo);
							map.put("depa", nombreDe);
							map.put("nombre", nombre);
							map.put("ruta_imagen", ruta_imagen);

							// Only the codes 1, 2 and 3 get a label; any other tipo leaves the row
							// without a tipo_visita key.
							if (tipo.equals("1")) {
								map.put("tipo_visita", "Visita Frecuente");
							} else if (tipo.equals("2")) {
								map.put("tipo_visita", "Visita");
							} else if (tipo.equals("3")) { 
								map.put("tipo_visita", "Proveedor de servicio");
							}

							// For example acceso "2" gives "aun no concede el acceso", which
							// getView below colors yellow; any code other than 0, 1 or 2 leaves
							// titulo unset.
							if (acceso.equals("1")) {
								map.put("titulo", "concedio el acceso");
							} else if (acceso.equals("2")) {
								map.put("titulo", "aun no concede el acceso");
							} else if (acceso.equals("0")) { 
								map.put("titulo", "nego el acceso");
							}

							mStringList.add(nombre);
							allNoti.add(map);
						}

						// Keys map to views by position: nombre to tvNombre, tipo_visita to
						// tvTipoVisita, titulo to tvtipoAcceso, torre to tvDepa and depa to
						// tvDirecc.
						adapter = new SimpleAdapter(getActivity(), allNoti,
								R.layout.visitantes_vigi_row, new String[] {
										"nombre", "tipo_visita", "titulo",
										"torre", "depa"

								}, new int[] { R.id.tvNombre, R.id.tvTipoVisita,
										R.id.tvtipoAcceso, R.id.tvDepa,
										R.id.tvDirecc }) {
							
							
							
							@Override
							public View getView(int position,
									View convertView, ViewGroup parent) {
								View view = super.getView(position,
										convertView, parent);
								ImageView imgVisi = (ImageView) view
										.findViewById(R.id.profile_image);
								TextView titulo = (TextView) view.findViewById(R.id.tvtipoAcceso);
								
								
								// The color is chosen by matching the exact status texts stored
								// while parsing, so those texts must stay identical in both
								// places.
								String stitulo = allNoti.get(position).get("titulo");
								
								if("concedio el acceso".equals(stitulo)){
									titulo.setTextColor(Color.GREEN);
									
								}else if("aun no concede el acceso".equals(stitulo)){
									titulo.setTextColor(Color.YELLOW);
								}else if("nego el acceso".equals(stitulo)){
									titulo.setTextColor(Color.RED);
								}
								

								String ruta_imagen = allNoti.get(position).get(
										"ruta_imagen");

								// ruta_imagen comes from getString and is a file name appended to
								// a fixed image folder; an empty name shows the default user
								// drawable.
								if (!ruta_imagen.isEmpty()) {

									Glide.with(getActivity())
											.load("http://vigilancia.example/admin/AppConexion/imgsInvitados/"
													+ ruta_imagen)
											.into(imgVisi);


								} else {
									imgVisi.setImageResource(R.drawable.user);
								}

								return view;

							}

						};
						lvVisitnatesVigi.setAdapter(adapter);

						// The listener is set again on every reply; position indexes allNoti
						// directly, so it relies on the list matching the rows shown.
						lvVisitnatesVigi
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> adapter, View v,
											int position, long id) {

										String s = allNoti.get(position).get(
												"idVisi");

										String st = allNoti.get(position).get(
												"torre");

										String sd = allNoti.get(position).get(
												"depa");

										String sti = allNoti.get(position).get(
												"titulo");

										Fragment frag = new EtatusVisitaVigi();
										FragmentManager fm = getFragmentManager();

										Bundle arg = new Bundle();
										arg.putString("idVisi", s);
										arg.putString("torre", st);
										arg.putString("depa", sd);
										arg.putString("titulo", sti);
										frag.setArguments(arg);
										// Replacing the frame_vigilante container and adding to
										// the back stack lets Back return to this list.
										fm.beginTransaction()
												.replace(R.id.frame_vigilante,
														frag)
												.addToBackStack(null).commit();

									}

								});
					} else {
						// Any success value other than 1 is treated as a failed fetch.
						Log.d("Failure", "");
						Toast.makeText(getActivity(), "Falló en recibir datos",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.d("Failure", "");
				Toast.makeText(getActivity(), "Falló en recibir datos",
						Toast.LENGTH_LONG).show();
			}

		}
	}

}
