/*
 * Guard-side home screen: hosts fragments in frame_vigilante, picks one from the "where" extra,
 * and loads the guard's record from getVigi.php using the idUser stored by Login and the Firebase
 * token, saving id_residencial to preferences. A BroadcastReceiver for action "INTENT_VIGILANTE"
 * is registered in onCreate, re-registered in onResume and unregistered in onDestroy; each
 * broadcast shows a system-alert dialog whose "Ver" button reopens this activity with
 * where=notifica. Barcode results parsed by IntentIntegrator open FragEscaneado with the scanned
 * code and are then passed on to the current fragment. Back pops fragments before leaving the
 * activity.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivityVigi extends AppCompatActivity {

	JsonParser jsonParser = new JsonParser();
	/**
	 * Holds the "vigilante" array from the last getVigi reply.
	 */
	JSONArray arrVigilante;
	private ProgressDialog pDialog;
	private static final String TAG_SUCCESS = "success";
	private String GET_VIGI ;

	/**
	 * idUser comes from preferences written by Login; idToken is the Firebase instance token, null
	 * if none has been generated yet. Both are sent to getVigi.php.
	 */
	String idUser,idToken;
	private BroadcastReceiver myReceiverVigi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread for each matching broadcast; the intent's contents are not
			// read, so the message is always the same.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivityVigi.this,R.style.AppTheme_MaterialDialogTheme);
			dialogBuilder.setTitle("Alerta");
			dialogBuilder.setMessage("Han autorizado un visitante:");
			dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Clears the static MainActivity.isNotification flag, which is shared with
					// MainActivity.
					MainActivity.isNotification = false;
				}
			});

			dialogBuilder.setPositiveButton("Ver", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Starts this activity again with where=notifica, which onCreate maps to
					// FragListNotiVigi.
					Intent intent = new Intent(MainActivityVigi.this,MainActivityVigi.class);
					intent.putExtra("where","notifica");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				}
			});

			AlertDialog dialog = dialogBuilder.create();
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams dialogWindowAttributes = dialogWindow.getAttributes();
			// Set fixed width (280dp) and WRAP_CONTENT height
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialogWindowAttributes);
			// Converts 280dp to pixels for the current screen; on a density of 3.0 that gives 840
			// px.
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, MainActivityVigi.this.getResources().getDisplayMetrics());
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Apply the newly created layout parameters
			dialogWindow.setAttributes(lp);
			// Set the window type to system alert
			dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();



		}
	};



	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Balances the registration so the receiver does not outlive the activity.
		unregisterReceiver(myReceiverVigi);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has registered it already; one registration gives one alert per broadcast.
		unregisterReceiver(myReceiverVigi);
		registerReceiver(myReceiverVigi, new IntentFilter("INTENT_VIGILANTE"));

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_vigilante);
		GET_VIGI = getResources().getString(R.string.url_data) + "getVigi.php";

		// Default start fragment; the same instance is placed again for where=inicio.
		Fragment fragment = new FragInicioVigi();
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().replace(R.id.frame_vigilante, fragment).commit();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivityVigi.this);
		idUser = prefs.getString("idUser",null);
		idToken = FirebaseInstanceId.getInstance().getToken();
		String status = NetworkUtil.getConnectivityStatusString(this);

		registerReceiver(myReceiverVigi, new IntentFilter("INTENT_VIGILANTE"));


		// Same connectivity rule as Login: only an exact "Mobile" or "Wifi" status starts the
		// request.
		if(status.equals("Mobile") || status.equals("Wifi")){
			new getVigi().execute();
		}else{
			Toast.makeText(this, "Favor de checar conexión a Internet",Toast.LENGTH_LONG).show();
		}
		Intent intent = getIntent();
		if(intent!=null){
			// "scannqr", "estatusvigi", "notifica" and "inicio" must match exactly;
			// "escribirDialog" and "FragRes" are matched with contains and carry a value after
			// "---".
			String StrData=intent.getStringExtra("where");
			if(StrData.equals("scannqr")){
				Fragment frag = new FragBusqueda();
				fm.beginTransaction()
						.replace(R.id.frame_vigilante, frag)
						.addToBackStack(null)
						.commit();
			}else if(StrData.equals("estatusvigi")){

				Fragment frag = new FragListNotiVigi();
				fm.beginTransaction()
						.replace(R.id.frame_vigilante, frag)
						.addToBackStack(null)
						.commit();

			}else if(StrData.contains("escribirDialog")){

				// Example: "escribirDialog---ABC123" splits into ["escribirDialog","ABC123"], so
				// FragEscaneado gets codigo "ABC123" and an empty id.
				String[] codigo = StrData.split("---");
				Log.d("Codigo",codigo[1]);
				Bundle args = new Bundle();
				args.putString("codigo", codigo[1]);
				args.putString("id","");
				Fragment frag = new FragEscaneado();
				frag.setArguments(args);
				fm.beginTransaction()
						.replace(R.id.frame_vigilante,frag)
						.addToBackStack(null)
						.commit();

			}else if(StrData.equals("notifica")){
				Fragment frag = new FragListNotiVigi();
				fm.beginTransaction()
						.replace(R.id.frame_vigilante,frag)
						.addToBackStack(null)
						.commit();
			}else if(StrData.equals("inicio")){
				// Reuses the default fragment instance without a back stack entry, so back leaves
				// the activity instead of returning here.
				fm.beginTransaction().replace(R.id.frame_vigilante, fragment).commit();

			}else if(StrData.contains("FragRes")){


				// Example: "FragRes---17" gives id "17" and an empty codigo; FragEscaneado
				// receives either a code or an id, with the other left empty.
				String[] codigo = StrData.split("---");
				Log.d("Codigo",codigo[1]);
				Bundle args = new Bundle();
				args.putString("id", codigo[1]);
				args.putString("codigo","");
				Fragment frag = new FragEscaneado();
				frag.setArguments(args);
				fm.beginTransaction()
						.replace(R.id.frame_vigilante,frag)
						.addToBackStack(null)
						.commit();

			}
		}
	}



	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Returns null when the request code is not the scanner's, which sends control to the else
		// branch.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			// Null contents means the scan was cancelled without reading a code.
			if (result.getContents() == null) {
				Log.d("MainActivity", "Cancelled scan");
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();


			} else {
				Log.d("MainActivity", "Scanned");
				Fragment fragment = new FragEscaneado();
				Bundle args = new Bundle();
				args.putString("codigo", result.getContents());

				Log.d("CODIGO: ", " Escaneado: " + result.getContents());
				args.putString("id","");
				fragment.setArguments(args);

				FragmentManager fm = getFragmentManager();
				fm.beginTransaction()
						.replace(R.id.frame_vigilante, fragment)
						.addToBackStack(null)
						.commit();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
		// After that handling, the same result is also passed to whatever fragment now fills
		// frame_vigilante, so fragments that started their own activities receive their results.
		Fragment f = getFragmentManager().findFragmentById(R.id.frame_vigilante);
		f.onActivityResult(requestCode,resultCode,intent);
	}

	@Override
	public void onBackPressed() {

		// With an empty back stack the default back action runs; otherwise one fragment
		// transaction is undone, so each addToBackStack above takes one back press.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Background Async Task to get VIGILANTE
	 * */
	class getVigi extends AsyncTask<String, String, JSONObject> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MainActivityVigi.this);
			pDialog.setMessage("Recuperando datos...");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Requesting the guard's data
		 * */
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {
				// Building Parameters
				HashMap<String, String> params = new HashMap<>();
				params.put("idUser", idUser);
				params.put("idToken", idToken);

				//Posting user data to script
				json = jsonParser.makeHttpRequest(
						GET_VIGI, "POST", params);
				// As in Login, a null reply or any exception returns null, and onPostExecute then
				// skips parsing and only closes the dialog.
				if (json !=null) {return json;}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return null;
		}


		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(JSONObject json) {
			int success ;
			if (json != null) {
				try {
					success = json.getInt(TAG_SUCCESS);
					arrVigilante = json.getJSONArray("vigilante");
					// Only a reply with success 1 updates id_residencial; a JSONException from any
					// missing key is caught and nothing is stored.
					if(success==1){
						String residencial = "";
						// Each element overwrites residencial, so the last element's
						// id_residencial is saved; for
						// [{...,"id_residencial":"5"},{...,"id_residencial":"9"}] the stored value
						// is "9", and an empty array stores "".
						for (int i = 0; i < arrVigilante.length(); i++) {
							JSONObject c = arrVigilante.getJSONObject(i);
							c.getString("nombre");
							residencial = c.getString("id_residencial");
						}
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivityVigi.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("id_Residencial", residencial);
						editor.apply();

					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			// The dialog is dismissed after parsing, whether the reply succeeded, failed or was
			// null.
			if (pDialog != null && pDialog.isShowing() ) {
				pDialog.dismiss();
			}
		}
	}

}
