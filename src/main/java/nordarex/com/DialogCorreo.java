/*
 * Dialog that emails a resident's code to a guest address. On creation it reads the code from the
 * "codigo" argument, and the resident's name, residential, tower, address, apartment and last
 * email from the default SharedPreferences. It pre-fills the address field from that email. The
 * send button starts SendEmail, which posts these values plus the typed address to
 * plantillaCorreo.php under url_data. When the reply has success == 1, it marks the stored email
 * as used and opens MainActivity.
 */
package nordarex.com;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogCorreo extends DialogFragment {

    View v;
    Button btnEnviar;
    EditText etEmailInvitado;
    TextView tvClose;
    String emailTo;
    JsonParser jsonParser = new JsonParser();
    String sCodigo;
    String nameUser,nameResidencial, nameTorre, direccion, depa, email;
    private static final String TAG_SUCCESS = "success";
    private String SEND_EMAIL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The endpoint is assembled from the url_data string resource each time the view is
        // created, before the send button can start SendEmail.
        SEND_EMAIL = getResources().getString(R.string.url_data)+"plantillaCorreo.php";
        v = inflater.inflate(R.layout.dialog_correo, container, false);
        // getArguments() must be non-null and hold "codigo"; this value is what SendEmail posts as
        // "sCodigo".
        sCodigo = getArguments().getString("codigo");
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(getActivity());
        nameUser = userDetails.getString("nombreUsr",null);
        nameResidencial = userDetails.getString("nombreResidencial",null);
        nameTorre = userDetails.getString("nombreTorre",null);
        direccion = userDetails.getString("direccion",null);
        depa = userDetails.getString("depa",null);
        email = userDetails.getString("email",null);

        tvClose = (TextView)v.findViewById(R.id.tvClose);
        etEmailInvitado = (EditText)v.findViewById(R.id.etEmailInvitado);
        btnEnviar = (Button)v.findViewById(R.id.btnEnviarCorreo);

        // "correo_vacion" is the value SendEmail writes after a successful send, so a stored email
        // equal to it leaves the field empty instead of offering an address already used.
        if(email!=null && !email.equals("correo_vacion")){
            etEmailInvitado.setText(email);
        }

        btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(etEmailInvitado.getText().toString().isEmpty()){
                        Toast.makeText(getActivity(),"Favor de ingresar corre",Toast.LENGTH_LONG).show();
                    }else {

                        // emailTo is a field so that SendEmail's worker thread reads the address
                        // captured at click time; each click starts its own task and request.
                        emailTo = etEmailInvitado.getText().toString();
                        new SendEmail().execute();

                    }

                }
        });

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onDestroy();
            }
        });


        return v;
    }

    /**
     * doInBackground returns the parsed reply, or null when the parser returns null or throws.
     * onPostExecute then picks the outcome on the UI thread from the "success" field alone.
     */
    class SendEmail extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("sCodigo",sCodigo);
                params2.put("nameResidente",nameUser);
                params2.put("nameResidencial",nameResidencial);
                params2.put("nameTorre",nameTorre);
                params2.put("direccion",direccion);
                params2.put("depa",depa);
                params2.put("emailTo",emailTo);
                JSONObject json = jsonParser.makeHttpRequest(SEND_EMAIL, "POST", params2);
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
            // success stays 0 for a null reply or one whose "success" is missing or not an
            // integer, so all of these take the error branch.
            int success = 0;
            String message = "";
            if (json != null) {
                try {
                    success = json.getInt(TAG_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (success == 1) {
                SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = userDetails.edit();
                // Overwriting the saved email with "correo_vacion" makes the next dialog skip
                // pre-filling, through the check in onCreateView.
                edit.putString("email", "correo_vacion");
                edit.apply();

                Toast.makeText(getActivity(),"Correo enviado",Toast.LENGTH_LONG).show();

                Intent intet = new Intent(getActivity(), MainActivity.class);
                startActivity(intet);

            } else {

                Log.d("Failure", message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                Toast.makeText(getActivity(),"Hubo un error en el proceso. \n Intente nuevamente. Gracias.",Toast.LENGTH_LONG).show();

            }

        }
    }

}
