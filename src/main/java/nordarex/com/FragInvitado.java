/*
 * Inflates the invitado layout and binds its four EditText views to fields. No listeners or
 * requests are attached here.
 */
package nordarex.com;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class FragInvitado extends Fragment {

    View v;

    /**
     * These are null until onCreateView runs and refer to the views of the most recently inflated
     * layout.
     */
    EditText etApellidoPa, etApellidoMa, etNombre, etTel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.invitado,container,false);

        etApellidoPa = (EditText) v.findViewById(R.id.etApellidoPa);
        etApellidoMa = (EditText) v.findViewById(R.id.etApellidoMa);
        etNombre = (EditText) v.findViewById(R.id.etNombre);
        etTel = (EditText) v.findViewById(R.id.etTel);

        return v;
    }
}
