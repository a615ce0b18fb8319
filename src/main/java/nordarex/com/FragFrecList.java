/*
 * Shows one of two visitor lists for the user whose id is stored under "idUser". With argument
 * tipo "1" it loads a frequent-visitor list once through GetAllFrecuentes; any other value loads
 * an access-control list through GetAllVisitantes and reloads it every minute from a Timer. Both
 * tasks POST the user id to a PHP endpoint built from R.string.url_data and parse the JSON reply
 * on the main thread. Each task fills the shared allFrecuentes list and builds a SimpleAdapter
 * whose getView loads row images with Glide. Row clicks read allFrecuentes by position: frequent
 * rows open MainVisitas, access-control rows open ExpiroDialog or InvitadoDialog, and dismissing
 * either dialog reloads the list.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragFrecList extends Fragment implements
		DialogInterface.OnDismissListener {

	/**
	 * Created and shown only by GetAllFrecuentes; both tasks dismiss it in onPostExecute if it is
	 * still showing, so a failed fetch does not leave the non-cancelable dialog on screen.
	 */
	private ProgressDialog pDialog;
	/**
	 * One parser shared by every task run, including the runs fired by the timer and by dialog
	 * dismissals.
	 */
	JsonParser jsonParser = new JsonParser();

	View v;
	TextView tvTituloList;
	// ArrayList fragment
	ArrayList<HashMap<String, String>> allFrecuentes = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> allControlA = new ArrayList<HashMap<String, String>>();

	/**
	 * Guard for setRepeatingAsyncTask; set when the timer starts and reset in onDestroyView.
	 */
	boolean isRepeat = false;
	Timer timer;

	ListView lvFrecuentes;
	/**
	 * Replaced on every successful parse; the dismiss callbacks reach whichever adapter is current
	 * through this field.
	 */
	SimpleAdapter adapter;

	/**
	 * Holds the array from the latest reply; each onPostExecute overwrites it before looping over
	 * it.
	 */
	JSONArray arrControlA;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";

	/**
	 * Read from default shared preferences in onCreateView; null when no "idUser" was stored, and
	 * sent as-is by both tasks.
	 */
	String idUsuario;

	/**
	 * Both endpoint URLs are rebuilt on every onCreateView by appending a script name to the base
	 * address in R.string.url_data.
	 */
	private String GET_COTROL;
	private String GET_FRECUENTES;

	int caduco;

	/**
	 * Runs once per view: resolves endpoints, title and user id, then starts one of the two
	 * fetches.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fm_frecuente, container, false);

		GET_COTROL = this.getResources().getString(R.string.url_data)
				+ "getControlAcceso.php";
		GET_FRECUENTES = this.getResources().getString(R.string.url_data)
				+ "getVisiFre.php";

		tvTituloList = (TextView) v.findViewById(R.id.tvTituloList);

		// Both arguments must be supplied by whoever creates this fragment; tipo "1" selects the
		// frequent-visitor list and any other value selects the access-control list.
		String titulo = getArguments().getString("titulo");
		String tipo = getArguments().getString("tipo");

		SharedPreferences shareF = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		idUsuario = shareF.getString("idUser", null);

		tvTituloList.setText(titulo);

		// A fresh list per view, so rows from an earlier view are not carried into this one.
		allFrecuentes = new ArrayList<HashMap<String, String>>();
		allFrecuentes.clear();

		lvFrecuentes = (ListView) v.findViewById(R.id.lvFrecuentes);

		if (tipo.equals("1")) {
			// Only the "Mobile" and "Wifi" results start a fetch; any other status just shows a
			// toast and leaves the list empty.
			String status = NetworkUtil.getConnectivityStatusString(getActivity());
			if (status.equals("Mobile") || status.equals("Wifi")) {
				new GetAllFrecuentes().execute();
			} else {
				Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
			}
		} else {
			String status = NetworkUtil.getConnectivityStatusString(getActivity());
			if (status.equals("Mobile") || status.equals("Wifi")) {
				new GetAllVisitantes().execute();
				// Only the access-control list is refreshed; the first timed reload runs one
				// minute after this initial fetch.
				setRepeatingAsyncTask();
			} else {
				Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
			}
		}

		return v;
	}

	/**
	 * Loads the frequent visitors once and appends one row per array entry to allFrecuentes, which
	 * this task never clears.
	 */
	class GetAllFrecuentes extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Recuperando Listado...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Runs off the main thread; an exception and a null reply both end as null, which
		 * onPostExecute treats as nothing to show.
		 */
		@Override
		protected JSONObject doInBackground(String... args) {

			// Building Parameters
			try {

				HashMap<String, String> params = new HashMap<String, String>();
				// The frequent-visitor script takes the key id_usuario, while GetAllVisitantes
				// sends id_user.
				params.put("id_usuario", idUsuario);

				JSONObject json = jsonParser.makeHttpRequest(GET_FRECUENTES,
						"POST", params);

				if (json != null) {
					return json;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(JSONObject json) {

			if (json != null) {
				try {

					// success, message and the "frecuentes" array are all read before the status
					// check, so a reply missing any of them throws and skips straight to the
					// dialog dismissal with no list shown.
					int success = json.getInt(TAG_SUCCESS);
					json.getString(TAG_MESSAGE);
					arrControlA = json.getJSONArray("frecuentes");

					if (success == 1) {

						for (int i = 0; i < arrControlA.length(); i++) {
							JSONObject c = arrControlA.getJSONObject(i);

							final HashMap<String, String> map = new HashMap<String, String>();

							String idFrecuente = c.getString("id");
							String nombreFre = c.getString("nombre");
							// The type label is fixed here because every row of this list is a
							// frequent visitor.
							String tipoVisi = "Visita Frecuente";
							String rutaImg=c.getString("ruta_imagen");
							map.put("id", idFrecuente);
							map.put("nombre", nombreFre);
							map.put("tipo", tipoVisi);
							map.put("rutaImg", rutaImg);
							allFrecuentes.add(map);
						}

						/**
						 * Custom List Adapter
						 */
						adapter = new SimpleAdapter(getActivity(), allFrecuentes,
								R.layout.frecuente_row, new String[] { "nombre",
										"tipo" }, new int[] { R.id.tvNombre,
										R.id.tvTipoVisita }){

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								// SimpleAdapter fills tvNombre and tvTipoVisita from the row map;
								// only the action text and the image are handled here.
								View view = super.getView(position, convertView, parent);

								ImageView imgIconMensja = (ImageView) view.findViewById(R.id.profile_image);
								TextView tvAccion = (TextView) view.findViewById(R.id.tvAccion);

								// These rows have no status to show, so the action text is hidden
								// but still keeps its space.
								tvAccion.setVisibility(View.INVISIBLE);

								String s = allFrecuentes.get(position).get("rutaImg");
								// An empty image path falls back to the bundled user drawable; a
								// non-empty one is appended to the images folder URL and loaded
								// asynchronously by Glide.
								if (!s.isEmpty()){
									final String IMG_URL = "http://images.example/admin/AppConexion/imgsInvitados/" + s;
									Glide.with(getActivity())
											.load(IMG_URL)
											.into(imgIconMensja);
								}else{
									imgIconMensja.setImageResource(R.drawable.user);
								}


								return view;
							}
						};

						// Updating listview
						lvFrecuentes.setAdapter(adapter);

						/** Detecta el item de la lista pulsado **/
						lvFrecuentes
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// position indexes straight into allFrecuentes, which
										// lines up with the rows because the adapter was built on
										// the same list.
										String idFrecuente = allFrecuentes
												.get(position)
												.get("id");
										Intent intet = new Intent(
												getActivity(),
												MainVisitas.class);
										// "frecuente" and the row id are the extras MainVisitas
										// receives for this list.
										intet.putExtra("dato", "frecuente");
										intet.putExtra("id_user_f", idFrecuente);
										startActivity(intet);
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs whether parsing succeeded or not.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}


	/**
	 * The fragment itself serves as a dismiss listener; any dialog given it triggers an
	 * access-control reload.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		new GetAllVisitantes().execute();
	}

	/**
	 * Starts the one-minute reload at most once while isRepeat is set; later calls return at once.
	 */
	private void setRepeatingAsyncTask() {

		// only one repeating timer per fragment
		if (isRepeat) {
			return;
		}
		isRepeat = true;

		// Created on the calling thread, which is the main thread for both callers, so each tick
		// is posted back there; TimerTask.run runs on the Timer's own thread, while
		// AsyncTask.execute must be called on the main thread.
		final Handler handler = new Handler();
		timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				handler.post(new Runnable() {
					public void run() {
						try {
							Log.d("TAG","Se reprodice");
							// Any exception while starting a reload is caught and ignored.
							new GetAllVisitantes().execute();
						} catch (Exception e) {
						}
					}
				});
			}
		};

		// First tick after 60000 ms, then every 60 * 1000 = 60000 ms; an initial fetch at second 0
		// is followed by reloads at 60, 120, 180 and so on until the timer is cancelled.
		timer.schedule(task, 60000, 60*1000);  // interval of one min

	}


	/** The refresh stops with the view; a new view starts it again. */
	@Override
	public void onDestroyView() {
		// Timer.cancel stops further ticks; a cancelled Timer cannot be rescheduled, so the next
		// setRepeatingAsyncTask call creates a new one.
		if (timer != null) timer.cancel();
		isRepeat = false;
		super.onDestroyView();
	}

	/**
	 * Loads the access-control list at start, on each timer tick, and after a row dialog or the
	 * fragment's own dismiss callback; it shows no progress dialog, so timed reloads happen
	 * silently.
	 */
	class GetAllVisitantes extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			// Building Parameters
			try {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id_user", idUsuario);

				JSONObject json = jsonParser.makeHttpRequest(GET_COTROL,
						"POST", params);

				if (json != null) {
					return json;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(JSONObject json) {

			Log.d("JSON"," JSON"+json);
			// A reply that arrives after the user left the screen is dropped.
			if (!isAdded()) return;
			if (json != null) {
				try {

					final int status = json.getInt(TAG_SUCCESS);
					// The list is emptied on every reply before the status check, so a reply whose
					// success is not 1 leaves an empty list on screen.
					allFrecuentes.clear();
					if (adapter != null) adapter.notifyDataSetChanged();

					if (status == 1) {

						// Read only once success is 1, unlike GetAllFrecuentes.
						arrControlA = json.getJSONArray("controlA");

						// An empty array leaves the list cleared above and keeps the previous
						// adapter and click listener.
						if (arrControlA.length() > 0) {

							for (int i = 0; i < arrControlA.length(); i++) {
								JSONObject c = arrControlA.getJSONObject(i);
									final HashMap<String, String> map = new HashMap<String, String>();

									// Each getString throws when its key is missing, which ends
									// the whole loop and skips building the adapter, jumping to
									// the catch below.
									String idVisi = c.getString("id");
									String nombreVisi = c.getString("nombre");
									String tipoVisi = c.getString("tipo");
									String estatus = c.getString("estatus");
									String time = c.getString("time");
									String codigo = c.getString("codigo");
									String ruta_imagen = c.getString("ruta_imagen");
									String email = c.getString("email");

									// Rows with estatus "nollego" are dropped, and so are rows
									// whose time is "0"; estatus "llego" with time "30" is kept,
									// while the same row with time "0" is not.
									if (!estatus.equals("nollego")) {
										map.put("idVisi", idVisi);
										map.put("nombreVisi", nombreVisi);
										map.put("estatus", estatus);
										map.put("time", time);
										map.put("codigo", codigo);
										map.put("ruta_imagen", ruta_imagen);
										map.put("email", email);
										// tipo "1" maps to "Visita Frecuente", "2" to "Invitado",
										// and any other value to the service-provider label; only
										// that last case reads "compania", so a provider entry
										// without it throws.
										if (tipoVisi.equals("1")) {
											tipoVisi = "Visita Frecuente";
										} else if (tipoVisi.equals("2")) {
											tipoVisi = "Invitado";
										} else {
											tipoVisi = "Proveedor de Servicio.";
											String compania=c.getString("compania");
											map.put("compania", compania);
										}
										map.put("tipoVisi", tipoVisi);
									if (!time.equals("0")) {
										allFrecuentes.add(map);
									}
								}
							}

							// Updating listview
							/**
							 * Custom List Adapter
							 */
							adapter = new SimpleAdapter(getActivity(), allFrecuentes,
									R.layout.frecuente_row, new String[] { "imagen","nombreVisi",
											"tipoVisi","idVisi" }, new int[] { R.id.profile_image,R.id.tvNombre,
											R.id.tvTipoVisita,R.id.tvIdUser }){

								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View view = super.getView(position, convertView, parent);

									ImageView imgIconMensja = (ImageView) view.findViewById(R.id.profile_image);
									TextView tvNombre=(TextView)view.findViewById(R.id.tvNombre);
									TextView tvAccion = (TextView) view.findViewById(R.id.tvAccion);
									TextView tvIdUser = (TextView) view.findViewById(R.id.tvIdUser);
									// The id column is bound but not shown.
									tvIdUser.setVisibility(View.GONE);

									// "llego", "nollego", "aunnollega" and "expiro" each get their
									// own message and color, and any other estatus falls to the
									// last branch; every branch sets both texts to 12sp.
									String s = allFrecuentes.get(position).get("estatus");
									String image=allFrecuentes.get(position).get("ruta_imagen");
									if (s.equals("llego")) {
										tvAccion.setTextColor(getResources().getColor(R.color.green));
										tvAccion.setText("Visitante \n llego");
										tvNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
										tvAccion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
									} else if (s.equals("nollego")){
										tvAccion.setTextColor(getResources().getColor(R.color.red));
										tvAccion.setText("Expiro el \n cupon");
										tvAccion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
										tvNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
									} else if (s.equals("aunnollega")){
										tvAccion.setText("Aun no \n llega");
										tvAccion.setTextColor(getResources().getColor(R.color.colorAccent));
										tvAccion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
										tvNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
									} else if (s.equals("expiro")){
										tvAccion.setTextColor(getResources().getColor(R.color.red));
										tvAccion.setText("Se agoto el \n tiempo de estancia ");
										tvAccion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
										tvNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
									} else {
										tvAccion.setTextColor(Color.YELLOW);
										tvAccion.setText("Visitante \n salio");
										tvAccion.setTextColor(getResources().getColor(R.color.colorAccent));
										tvAccion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
										tvNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
									}

									// Same image rule as the frequent list: an empty path gives
									// the default drawable.
									if (!image.isEmpty()){
										//Asignar imagenes a la imagen
										String IMG_URL = "http://images.example/admin/AppConexion/imgsInvitados/" + image ;
										Glide.with(getActivity())
												.load(IMG_URL)
												.into(imgIconMensja);
									}else{
										imgIconMensja.setImageResource(R.drawable.user);
									}

									return view;
								}
							};
							lvFrecuentes.setAdapter(adapter);

							/** Detecta el item de la lista pulsado **/
							lvFrecuentes
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View view,
												final int position, long id) {

											// codigo "servicio" marks a service-provider row,
											// which opens ExpiroDialog; every other row opens
											// InvitadoDialog.
											String s = allFrecuentes.get(position).get("codigo");

											if (s.equals("servicio")){
												String scom = allFrecuentes.get(position).get("compania");

												String snom = allFrecuentes.get(position).get("nombreVisi");
												String sest = allFrecuentes.get(position).get("estatus");
												final FragmentManager fm = getFragmentManager();
												ExpiroDialog expiroDialog = new ExpiroDialog();

												Bundle bun = new Bundle();
												bun.putString("tiempo", "Proveedor de servicio registrado de manera exitosa.");
												bun.putString("nombre", snom);
												bun.putString("compania", scom);
												bun.putString("time", allFrecuentes.get(position).get("time"));
												bun.putString("idVisi", allFrecuentes.get(position).get("idVisi"));
												bun.putString("estatus", sest);

												expiroDialog.setArguments(bun);
												expiroDialog.show(fm, "");
												// Runs the pending show transaction at once so the
												// dialog fragment is added before its dismiss
												// listener is attached; dismissal reloads the list.
												fm.executePendingTransactions();

												expiroDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														new GetAllVisitantes().execute();
													}
												});


											} else {

												//Obtener el email
												String email=allFrecuentes.get(position).get("email");
												Log.d("email","Email___"+email);
												// Only a single space counts as no email; it is
												// stored as "correo_vacion", and any other value,
												// empty included, is stored as-is under "email".
												if (email.equals(" ")){
													SharedPreferences shareFe = PreferenceManager
															.getDefaultSharedPreferences(getActivity());
													SharedPreferences.Editor ed = shareFe.edit();
													ed.putString("email","correo_vacion");
													ed.apply();
												}else
												{
													SharedPreferences shareFe = PreferenceManager
															.getDefaultSharedPreferences(getActivity());
													SharedPreferences.Editor ed = shareFe.edit();
													ed.putString("email",email);
													ed.apply();
												}

												final FragmentManager fm = getFragmentManager();
												InvitadoDialog inviDialog = new InvitadoDialog();

												Bundle bun = new Bundle();
												bun.putString("codigo", s);
												bun.putString("time", allFrecuentes.get(position).get("time"));
												bun.putString("idVisi", allFrecuentes.get(position).get("idVisi"));
												inviDialog.setArguments(bun);
												// Flushes pending transactions before this show,
												// whereas the service branch flushes after its show.
												fm.executePendingTransactions();

													inviDialog.show(fm, "");

												inviDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														Log.d("TAG","Si lo ejecuta");
														// Clears and redraws before the reload so stale rows
														// are not shown while the request is in flight; the
														// reply clears the list again.
														allFrecuentes.clear();
														adapter.notifyDataSetChanged();
														new GetAllVisitantes().execute();
													}
												});
											}
										}
									});
						}

					} else {
						// A success other than 1 leaves the cleared list and only forces the
						// visible rows to redraw.
						lvFrecuentes.invalidateViews();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

					// Reached for every non-null reply, even when parsing failed; while a timer is
					// running the isRepeat guard makes this a no-op, so it starts a timer only
					// when none is active.
					setRepeatingAsyncTask();

			}
			// pDialog is created only by GetAllFrecuentes; this dismisses it only if it is still
			// showing when a reload finishes.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}

}
