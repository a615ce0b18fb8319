/*
 * Shows a visitor's name, company and remaining time, all taken from the fragment arguments, and
 * lets the user close the dialog or delete the visit on the server. The "time" argument is a count
 * of milliseconds. For one status value it is shown once as a fixed time; otherwise a one-second
 * CountDownTimer rewrites tvTiempo on each tick until it reaches zero. The cancel button starts
 * SetToEliminar, which posts idVisi in the background and closes the dialog when the server
 * reports success. onDismiss passes the event to any listener registered through
 * setOnDismissListener.
 */
package nordarex.com;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpiroDialog extends DialogFragment {
    /**
     * These are filled from the arguments in onCreateView, and idVisi is read later by the delete
     * task, so every argument key must be present before the view is created.
     */
    String sTiempoRestante,sNombre,sCompania,sExpiro,idVisi,sEstatus;
    View v;
    TextView tvBtnCancel,tvTiempo,tvNombreExp,tvCompania,tvClose;
    CountDownTimer Count;
    /**
     * Set by the host before the dialog is shown and called from onDismiss; it may stay null.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    JsonParser jsonParser = new JsonParser();
    private String SET_INVI;
    private static final String TAG_SUCCESS = "success";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.expiro_dialog,container,false);
        // Endpoint that SetToEliminar posts to, built from the url_data string resource.
        SET_INVI = getResources().getString(R.string.url_data) + "eliminarVisi.php";
        tvBtnCancel = (TextView) v.findViewById(R.id.tvBtnCancel);
        tvTiempo = (TextView) v.findViewById(R.id.tvTiempo);
        tvNombreExp = (TextView) v.findViewById(R.id.tvNombreExp);
        tvCompania = (TextView) v.findViewById(R.id.tvCompania);
        tvClose = (TextView) v.findViewById(R.id.tvClose);
        sTiempoRestante = getArguments().getString("tiempo");
        sNombre = getArguments().getString("nombre");
        sCompania = getArguments().getString("compania");
        sExpiro  = getArguments().getString("time");
        idVisi = getArguments().getString("idVisi");
        sEstatus= getArguments().getString("estatus");
        // The "time" argument must not be null, because isEmpty is called on it; an empty value
        // shows zero here and later gives a zero-length timer.
        if(getArguments().getString("time").isEmpty()){
            tvTiempo.setText("00:00:00");
        }else{
            sExpiro = getArguments().getString("time");
        }


        tvNombreExp.setText(sNombre);
        tvCompania.setText(sCompania);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onDestroy();
            }
        });
        tvBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SetToEliminar().execute();
            }
        });
        // A non-empty value must be a decimal count of milliseconds or parseLong throws; empty
        // becomes 0.
        long timepoBD = sExpiro.isEmpty() ? 0 : Long.parseLong(sExpiro);
        long mitimemili = 1000;
        // Ticks every 1000 ms, so the shown time steps down one second at a time, and onFinish
        // leaves "00:00:00".
        Count = new CountDownTimer(timepoBD,mitimemili) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTiempo.setText(formatMilliSecondsToTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                tvTiempo.setText("00:00:00");
            }
        };

        // For this literal status the remaining time is shown once and the timer is never started;
        // any other status starts the countdown. sEstatus must be non-null.
        if(sEstatus.equals("aunnollega")){
            tvTiempo.setText(formatMilliSecondsToTime(timepoBD));
        }else{
            Count.start();
        }

        return v;
    }

    /** The countdown stops with the dialog's view, which it would otherwise keep updating. */
    @Override
    public void onDestroyView() {
        Count.cancel();
        super.onDestroyView();
    }

    /**
     * Splits a millisecond count into hours, minutes and seconds. For example, 3725000 ms gives
     * 3725 s, so seconds is 5, minutes is 62 % 60 = 2 and hours is 1, and the result is
     * "01:02:05". Hours are taken modulo 24, so 90000000 ms (25 h) shows "01:00:00".
     */
    static String formatMilliSecondsToTime(long milliseconds) {
        int seconds = (int) (milliseconds / 1000) % 60;
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
        int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
        return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" and 0 becomes "00"; 12 stays
     * "12".
     */
    private static String twoDigitString(long number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Deletes the visit named by idVisi by posting it to SET_INVI on a background thread.
     */
    class SetToEliminar extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected JSONObject doInBackground(String... params) {
            try {
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("idVisi", idVisi);

                JSONObject json = jsonParser.makeHttpRequest(SET_INVI, "POST", params2);

                if (json != null) {

                    Log.d("JSON result", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * A null reply or a missing "success" key leaves success at 0, so the error toast shows
         * and the dialog stays open for another try.
         */
        protected void onPostExecute(JSONObject json) {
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
                Toast.makeText(getActivity(), "Se borro el acceso",Toast.LENGTH_LONG).show();
                dismiss();
                onDestroy();
            } else {
                Log.d("Failure", message);
                Toast.makeText(getActivity(), "Hubo un error en el proceso. \n Intente nuevamente. Gracias.",Toast.LENGTH_LONG).show();
            }
        }
    }


}
