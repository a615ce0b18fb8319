/*
 * On start, the activity reads idUser from the preferences and takes the Firebase token. If
 * NetworkUtil reports Wifi or Mobile, it runs getResidente, which POSTs both values to
 * getResidente.php; otherwise it warns and shows FragInicio at once. getResidente blocks the
 * screen with a progress dialog, stores the first resident record's fields in the default
 * preferences, and then shows FragInicio whether or not the request worked. The options menu swaps
 * fragments into content_frame; the two list entries share FragFrecList and differ only in the
 * "tipo" and "titulo" arguments.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home of a resident: loads the resident's data into the preferences, shows FragInicio, and its
 * menu opens the notifications, the frequent visitors and the access control.
 */
public class MainActivity extends AppCompatActivity {

	public static boolean isNotification;

	JsonParser jsonParser = new JsonParser();
	private ProgressDialog pDialog;
	private static final String TAG_SUCCESS = "success";
	/**
	 * Built in onCreate from the url_data string resource, so it is null before onCreate runs.
	 */
	private String GET_RESIDENTE;

	String idUser, idToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		GET_RESIDENTE = getResources().getString(R.string.url_data) + "getResidente.php";

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		idUser = prefs.getString("idUser", null);
		// getToken can return null before Firebase has a token, and JsonParser then sends it as
		// the text "null".
		idToken = FirebaseInstanceId.getInstance().getToken();
		String status = NetworkUtil.getConnectivityStatusString(this);

		// Matches the exact strings NetworkUtil returns; any other text is treated as no
		// connection.
		if (status.equals("Mobile") || status.equals("Wifi")) {
			new getResidente().execute();
		} else {
			Toast.makeText(this, "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
			// Without a network, FragInicio shows whatever resident data earlier runs left in the
			// preferences.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, new FragInicio()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment frag;
		Bundle args = new Bundle();
		int id = item.getItemId();
		// Unknown item ids go to the superclass and replace nothing.
		if (id == R.id.menu_inicio) {
			frag = new FragInicio();
		} else if (id == R.id.menu_notificaciones) {
			frag = new FragListNoti();
		} else if (id == R.id.menu_frecuentes) {
			frag = new FragFrecList();
			args.putString("titulo", "Visitas Frecuentes");
			// FragFrecList is told apart only by these arguments: "1" here for frequent visitors,
			// and "2" below for access control.
			args.putString("tipo", "1");
			frag.setArguments(args);
		} else if (id == R.id.menu_control) {
			frag = new FragFrecList();
			args.putString("titulo", "Control de Acceso");
			args.putString("tipo", "2");
			frag.setArguments(args);
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Adding to the back stack lets Back return to the previous fragment; the FragInicio shown
		// by onCreate or onPostExecute is not on the stack.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
		return true;
	}

	/**
	 * Background Async Task to get the RESIDENTE
	 * */
	class getResidente extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is an activity field so that onPostExecute can dismiss it; because it is not
			// cancelable, it blocks input until the reply arrives.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage("Recuperando datos...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			try {
				HashMap<String, String> params = new HashMap<>();
				params.put("idUser", idUser);
				params.put("idToken", idToken);
				// makeHttpRequest returns null on any request or parse failure, and onPostExecute
				// then skips the save.
				return jsonParser.makeHttpRequest(GET_RESIDENTE, "POST", params);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Stores the resident's data where FragInicio, DialogCorreo and FragFrecuente read it,
		 * then shows FragInicio.
		 * **/
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					// getJSONArray throws if "residente" is missing; the exception is printed,
					// nothing is saved, and FragInicio is still shown.
					JSONArray arrResidente = json.getJSONArray("residente");
					// Only the first record is used; a success other than 1, or an empty array,
					// stores nothing.
					if (json.getInt(TAG_SUCCESS) == 1 && arrResidente.length() > 0) {
						JSONObject c = arrResidente.getJSONObject(0);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
						editor.putString("nombreUsr", c.getString("nombre"));
						editor.putString("nombreResidencial", c.getString("residencial"));
						editor.putString("nombreTorre", c.getString("torre"));
						editor.putString("direccion", c.getString("direccion"));
						editor.putString("depa", c.getString("depa"));
						editor.putString("email", c.getString("email"));
						editor.putString("id_residencial", c.getString("id_residencial"));
						// apply writes to disk in the background but updates the in-memory values
						// at once, so the FragInicio created below already reads them.
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// Runs after the save on every outcome, so the home fragment appears once the task
			// ends.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, new FragInicio()).commit();
		}
	}
}
