/*
 * Dialog where the guard types an access code by hand. A non-empty code restarts MainActivityVigi
 * with the code in the where extra, while an empty one only shows a toast.
 */
package nordarex.com;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class FragDialogEscribir extends DialogFragment {

    View v;

    EditText etCodigo;
    Button btnEscribir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_dialog_escribir, container, false);

        etCodigo = (EditText)v.findViewById(R.id.etCodigo);
        btnEscribir = (Button)v.findViewById(R.id.btnEscribir);

        btnEscribir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is refused; a code of only spaces still passes.
                if(!etCodigo.getText().toString().isEmpty()){
                    Intent intent = new Intent(getActivity(), MainActivityVigi.class);
                    // The code follows a fixed prefix, e.g. code 1234 gives escribirDialog---1234.
                    intent.putExtra("where", "escribirDialog---"+etCodigo.getText().toString());
                    getActivity().finish();
                    // finishAffinity also closes the activities below this one with the same
                    // affinity, so Back does not return to them from the new screen.
                    getActivity().finishAffinity();
                    startActivity(intent);
                }else{
                    Toast.makeText(getActivity(), "Favor de ingresar el código", Toast.LENGTH_LONG).show();
                }

            }
        });
        return v;
    }
}
