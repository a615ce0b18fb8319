/*
 * Dialog that asks for a user identifier and requests that a password be sent to it. The button
 * copies the text into correo and checks that NetworkUtil reports "Mobile" or "Wifi". It then runs
 * RecuperarPass, which posts the value as "correo" to send_new_pass.php under url_data while a
 * progress dialog shows. The reply's "success" and "message" fields choose one of three toasts.
 */
package nordarex.com;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogRecPass extends DialogFragment {


    View v;
    EditText etUserPass;
    Button btnRecuperar;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    JsonParser jsonParser = new JsonParser();
    private String LOGIN_URL;
    /**
     * Written on the UI thread just before execute() and read by doInBackground, so each request
     * sends the text present at the last click.
     */
    String correo = "";

    private ProgressDialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.dialog_rec_pass, container, false);
        LOGIN_URL = getResources().getString(R.string.url_data)+"send_new_pass.php";
        etUserPass = (EditText)v.findViewById(R.id.etUserPass);
        btnRecuperar = (Button)v.findViewById(R.id.btnRecuperar);

        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!etUserPass.getText().toString().isEmpty()) {
                    correo = etUserPass.getText().toString();
                    // Any status string other than exactly "Mobile" or "Wifi" is treated as
                    // offline, and no request is made.
                    String status = NetworkUtil.getConnectivityStatusString(getActivity());

                    if (status.equals("Mobile") || status.equals("Wifi")) {
                        new RecuperarPass().execute();
                    }else {
                        Toast.makeText(getActivity(),"Favor de checar conexión a Internet",Toast.LENGTH_LONG).show();

                    }
                }else{
                    Toast.makeText(getActivity(),"Favor de ingresar el usuario",Toast.LENGTH_LONG).show();
                }

            }
        });

        return v;
    }

    class RecuperarPass extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Enviando contraseña..");
            pDialog.setIndeterminate(false);
            // Cancelable, so the user can dismiss it early; onPostExecute therefore checks
            // isShowing before dismissing.
            pDialog.setCancelable(true);
            pDialog.show();
        }
        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("correo", correo);

                Log.d("request", "starting");
                JSONObject json = jsonParser.makeHttpRequest(LOGIN_URL, "POST", params2);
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
            // The defaults put a null reply, or one missing "success", into the failure branch. If
            // "success" parses but "message" does not, message stays "".
            int success = 0;
            String message = "";
            if (json != null) {
                try {
                    success = json.getInt(TAG_SUCCESS);
                    message = json.getString(TAG_MESSAGE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (success == 1) {
                Log.d("Success!", message);
                Toast.makeText(getActivity(),"Contraseña enviada al correo registrado.",Toast.LENGTH_LONG).show();

                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

            } else {
                Log.d("Failure", message);

                // On failure the message chooses the toast: exactly "error" gives the retry text,
                // and any other value is reported as an unregistered user. This includes the ""
                // default left by a null reply.
                if(message.equals("error")){
                    Toast.makeText(getActivity(),"Error. Intente nuevamente. Gracias.",Toast.LENGTH_LONG).show();

                }else {
                    Toast.makeText(getActivity(),"Alerta, este usuario no se encuentra registrado.",Toast.LENGTH_LONG).show();
                }


                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

        }
    }



}
