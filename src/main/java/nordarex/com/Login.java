/*
 * Shows the login form and, once both fields are filled and NetworkUtil reports a "Mobile" or
 * "Wifi" link, runs EntrarApp to POST the credentials to loginApp.php through JsonParser off the
 * UI thread. A reply with success 1 stores the user type and id in default SharedPreferences under
 * "tipoUSR" and "idUser", then opens MainActivityVigi for type "1" or MainActivity for any other
 * type, closing this screen. onCreate also requests alert-window, camera and storage permissions,
 * whose outcomes arrive in onRequestPermissionsResult keyed by request code. LOGIN_URL is set in
 * onCreate, before any click can start the task.
 */
package nordarex.com;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    Button btnIniciar;
    EditText etUsuario,etPass;
    TextView tvOlvidoPass;
    JsonParser jsonParser = new JsonParser();
    ArrayList<HashMap<String, String>> allCondominios= new ArrayList<>();
    JSONArray arrCondominios;
    private ProgressDialog pDialog;
    /**
     * idUser and iusrTipo are filled by onPostExecute from the server reply and then written to
     * preferences; they stay null until a reply carries them.
     */
    String idUser,iusrTipo,idCondo,nameCondo;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    /**
     * Built in onCreate from the url_data string resource plus "loginApp.php"; it is null before
     * onCreate runs.
     */
    private String LOGIN_URL ;
    /**
     * The alert-window, read-storage and write-storage requests all reuse code 200, so
     * onRequestPermissionsResult reports every one of them with the same write-permission message.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int MY_WRITE_REQUEST_CODE = 200;
    /**
     * requestPermissions on Activity exists only from API 23 (M), hence the annotation on onCreate
     * and on the result callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.login);
        LOGIN_URL =getResources().getString(R.string.url_data) + "loginApp.php";
        btnIniciar = (Button) findViewById(R.id.btnIniciar);
        etPass = (EditText) findViewById(R.id.etPass);
        etUsuario = (EditText) findViewById(R.id.etUsuario);

        tvOlvidoPass = (TextView) findViewById(R.id.tvOlvidoPass);


        btnIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty to start a request; there is no trim, so a field
                // holding only spaces counts as filled.
                if(!etUsuario.getText().toString().isEmpty()&&!etPass.getText().toString().isEmpty()){
                    chConexion();
                }else{
                    Toast.makeText(Login.this, "Favor de ingresar todos los datos", Toast.LENGTH_LONG).show();

                }
            }
        });


        tvOlvidoPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Uses the platform android.app FragmentManager and shows DialogRecPass under an
                // empty tag.
                FragmentManager fm = getFragmentManager();
                DialogRecPass miDialog = new DialogRecPass();
                miDialog.show(fm,"");
            }
        });

        /**
         * SOLICITO PERMISOS DE VENTANA DE ALERTA, CAMARA Y ALMACENAMIENTO
         */
       if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SYSTEM_ALERT_WINDOW)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW},
                    MY_WRITE_REQUEST_CODE);
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.SYSTEM_ALERT_WINDOW);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(new String[] {Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE);
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_WRITE_REQUEST_CODE);
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_WRITE_REQUEST_CODE);
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // True from API 23 on, so on those devices the two storage permissions are requested once
        // more as a single pair.
        if (shouldAskPermissions()) {
            askPermissions();
        }
        Log.d("Permisos","SI O NO?");
    }

    /**
     * SDK_INT above 22 (LOLLIPOP_MR1) means API 23 or later, where permissions are granted at
     * runtime.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        Toast.makeText(Login.this, "Preguntando Permisos",Toast.LENGTH_LONG).show();
        Log.d("Permisos","Preguntados");
        // Both storage permissions go out under code 200, so grantResults[0] in the callback
        // refers only to READ_EXTERNAL_STORAGE.
        requestPermissions(permissions, MY_WRITE_REQUEST_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera code is handled here; code 200 is handled by the if below. An empty
        // grantResults, as when the request is interrupted, falls to the denied message.
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE:
            {

                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(Login.this, "Ok, Permiso de camara agregado",Toast.LENGTH_LONG).show();
                }else
                {
                    Toast.makeText(Login.this, "Bad,Sin permiso para la camara" ,Toast.LENGTH_LONG).show();

                }
                break;
            }
        }
        // Covers every request sent with code 200; only the first result is checked, so in a
        // two-permission request the second grant is ignored.
        if(requestCode == MY_WRITE_REQUEST_CODE)
        {
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {

                Toast.makeText(Login.this, "Ok,Permiso de escribir en el móvil agregado",Toast.LENGTH_LONG).show();

            }else
            {

                Toast.makeText(Login.this, "Sin permiso para poder escribir en el móvil" ,Toast.LENGTH_LONG).show();

            }
        }
    }
    /**
     * Starts the login task only when NetworkUtil returns exactly "Mobile" or "Wifi"; any other
     * status string shows the connection toast instead.
     */
    void chConexion(){
        String status = NetworkUtil.getConnectivityStatusString(this);
        if(status.equals("Mobile") || status.equals("Wifi")){
            new EntrarApp().execute();
        }else{
            Toast.makeText(this, "Favor de checar conexión a Internet",Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Background Async Task to log in
     * */
    class EntrarApp extends AsyncTask<String, String, JSONObject> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable, so the back key can close the dialog, but the task keeps running and
            // onPostExecute still acts on the reply.
            pDialog = new ProgressDialog(Login.this);
            pDialog.setMessage("Entrando..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Sending the credentials
         * */
        @Override
        protected JSONObject doInBackground(String... args){
            JSONObject json;

            // Field values are read when the task runs, not when the button was pressed.
            String usuario = etUsuario.getText().toString();
            String pasword = etPass.getText().toString();
            try {
                // Building Parameters
                HashMap<String,String> params = new HashMap<>();
                // "usuario" and "pass" are the form keys the login script receives.
                params.put("usuario", usuario);
                params.put("pass", pasword);
                Log.d("request", "starting");
                //Posting user data to script
                json = jsonParser.makeHttpRequest(
                        LOGIN_URL, "POST", params);
                // A null reply and any thrown exception both end as null, which onPostExecute
                // treats as a failed login.
                if (json != null) {Log.d("JSON result", json.toString());
                    return json;}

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
            // success starts at 0, so a null reply goes straight to the failure toast.
            int success = 0;
            String message = "";
            // dismiss the dialog once done
            if (pDialog != null && pDialog.isShowing() ) {
                pDialog.dismiss();
            }
            try {
                if (json != null) {
                    // Example: a reply {"success":1,"message":"ok","tipo":"1","id":"42"} sets
                    // success 1, stores tipoUSR "1" and idUser "42", and opens the guard screen.
                    success = json.getInt(TAG_SUCCESS);
                    message = json.getString(TAG_MESSAGE);
                    iusrTipo = json.getString("tipo");
                    idUser = json.getString("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (success == 1) {
                Log.d("Success!", message);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("tipoUSR", iusrTipo);
                editor.putString("idUser", idUser);
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the next activity reading "idUser" in onCreate sees the new value.
                editor.apply();
                // Type "1" goes to MainActivityVigi; every other type goes to MainActivity.
                // finish() only marks this activity to close, so the following startActivity still
                // runs and back from the next screen does not return here.
                if(iusrTipo.equals("1")){
                    Intent intet = new Intent(Login.this,MainActivityVigi.class);
                    finish();
                    // MainActivityVigi reads "where"; "login" matches none of its branches, so its
                    // default start fragment stays in place.
                    intet.putExtra("where", "login");
                    startActivity(intet);

                }else{
                    Intent intet = new Intent(Login.this,MainActivity.class);
                    finish();
                    startActivity(intet);

                }

            }else{
                Log.d("Failure", message);
                Toast.makeText(Login.this,"Su usuario y/o contraseña no es válido. Intente nuevamente. Gracias.",Toast.LENGTH_LONG).show();
            }

        }
    }




}
