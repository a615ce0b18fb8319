/*
 * Shows a service-provider form with a name field, a company field and a time spinner whose
 * choices come from the tiempo_ser string-array resource; the shown code neither reads nor submits
 * the entered values.
 */
package nordarex.com;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class FragServicio extends Fragment {

    //DECLARACIÓN
    View v;
    EditText etNomobreSer, etCompaniaSer;
    Spinner spTimepoSer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.servicio, container, false);

        etNomobreSer = (EditText) v.findViewById(R.id.etNomobreSer);
        etCompaniaSer = (EditText) v.findViewById(R.id.etCompaniaSer);

        spTimepoSer = (Spinner) v.findViewById(R.id.spTimepoSer);

        // Uses the platform's simple spinner layouts for the closed item and for the drop-down
        // rows.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.tiempo_ser,
                        android.R.layout.simple_spinner_item);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spTimepoSer.setAdapter(adapter);

        return v;
    }
}
