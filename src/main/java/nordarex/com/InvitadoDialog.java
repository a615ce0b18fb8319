/*
 * Inflates the dialog and renders the "codigo" argument as a 400×400 QR bitmap. It also starts a
 * CountDownTimer from the "time" argument that rewrites the remaining time every second. The timer
 * is kept in count so that onDismiss can cancel it, and onDismiss then forwards the dismiss to the
 * host's listener. The e-mail button opens DialogCorreo with the same code.
 */
package nordarex.com;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * Shows a guest's access code as a QR image with the time it stays valid, counting down, and lets
 * the resident send the code by e-mail (DialogCorreo). Expects arguments "codigo", "time" (ms of
 * validity, as text) and "idVisi".
 */
public class InvitadoDialog extends DialogFragment {

    View v;
    ImageView imgQr;
    TextView tvTiempo, tvClose;
    Button btnEnviarCorreo;
    String sCodigo;
    CountDownTimer count;
    /**
     * Null means nobody is told of the dismiss; the host sets it to react when the dialog closes.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.invitado_dialog, container, false);
        imgQr = (ImageView) v.findViewById(R.id.imgQr);
        tvTiempo = (TextView) v.findViewById(R.id.tvTiempo);
        tvClose = (TextView) v.findViewById(R.id.tvClose);
        btnEnviarCorreo = (Button) v.findViewById(R.id.btnEnviarCorreo);

        sCodigo = getArguments().getString("codigo");
        String sTime = getArguments().getString("time");

        try {
            // If encoding fails, the stack trace is printed and the image stays empty, but the
            // timer and buttons still work.
            imgQr.setImageBitmap(new BarcodeEncoder().encodeBitmap(sCodigo, BarcodeFormat.QR_CODE, 400, 400));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // An empty "time" gives 0 ms, so the timer finishes at once and the text ends as 00:00:00;
        // text that is not a whole number makes parseLong throw NumberFormatException.
        long tiempo = sTime.isEmpty() ? 0 : Long.parseLong(sTime);
        // Sets the full time right away, before the timer's first tick message is handled on the
        // main looper.
        tvTiempo.setText(ExpiroDialog.formatMilliSecondsToTime(tiempo));
        // Ticks every 1000 ms with the milliseconds left; for example, a value of 5000 gives about
        // five updates before onFinish.
        count = new CountDownTimer(tiempo, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTiempo.setText(ExpiroDialog.formatMilliSecondsToTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // The end text is written directly instead of formatting 0 through
                // formatMilliSecondsToTime.
                tvTiempo.setText("00:00:00");
            }
        }.start();

        btnEnviarCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogCorreo dialogCorreo = new DialogCorreo();
                Bundle args = new Bundle();
                args.putString("codigo", sCodigo);
                dialogCorreo.setArguments(args);
                // Shown with an empty tag, the same tag the host screens and tests use to look
                // dialogs up.
                dialogCorreo.show(getFragmentManager(), "");
            }
        });

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Stops the countdown and forwards the dismiss to the listener set through
     * setOnDismissListener, if any.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling stops ticks from writing to tvTiempo after the dialog closes; count is only
        // assigned in onCreateView, so this depends on the view having been created.
        count.cancel();
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
