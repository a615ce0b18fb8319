/*
 * Shows a welcome line with the user name stored in default shared preferences, plus three tiles.
 * Each tile opens MainVisitas with a "dato" extra of "invitado", "servicio" or "frecuente". The
 * frequent tile also passes an empty "id_user_f", the key FragFrecuente reads, where an empty
 * value means no visitor is loaded.
 */
package nordarex.com;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragInicio extends Fragment{

    LinearLayout btnInvitado, btnServicio, btnFrecuente;
    TextView tvUser;
    String nombreUsr;
    View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.inicio, container, false);

        tvUser = (TextView) v.findViewById(R.id.tvUser);
        SharedPreferences prefereneManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns null when the key is absent, and string concatenation then shows "Bienvenido
        // null".
        nombreUsr = prefereneManager.getString("nombreUsr",null); //nombre user
        tvUser.setText("Bienvenido "+nombreUsr);

        // Seteando los botones con su referencia visual
        btnInvitado = (LinearLayout) v.findViewById(R.id.btnInvitado);
        btnServicio = (LinearLayout) v.findViewById(R.id.btnServicio);
        btnFrecuente = (LinearLayout) v.findViewById(R.id.btnFrecuente);

        btnInvitado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Enviando datos al MainVisitas

                Intent intet = new Intent(getActivity(), MainVisitas.class);
                // "dato" tells MainVisitas which kind of visit the user chose.
                intet.putExtra("dato","invitado");
                startActivity(intet);
            }
        });

        btnServicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intet = new Intent(getActivity(), MainVisitas.class);
                intet.putExtra("dato","servicio");
                startActivity(intet);
            }
        });

        btnFrecuente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intet = new Intent(getActivity(), MainVisitas.class);
                intet.putExtra("dato","frecuente");
                // The empty string, not a missing extra, is what FragFrecuente expects for a new
                // visitor.
                intet.putExtra("id_user_f","");
                startActivity(intet);
            }
        });

        return v;
    }
}
