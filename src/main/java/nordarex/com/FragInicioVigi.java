/*
 * Guard's home menu. One button starts a QR scan through the ZXing IntentIntegrator. Five buttons
 * each swap a different fragment into R.id.frame_vigilante and add the transaction to the back
 * stack, so Back returns to this menu. The last button asks for confirmation, clears every default
 * shared preference, closes the activity stack and opens Login.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;

public class FragInicioVigi extends Fragment {

    Button btnEscanear, btnBuscar, btnRegSalida, btnNewVisi, btnMenuNoti, btnAcceOt, btnCerrar;
    View v;
    FragmentManager manager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.inicio_vigilantes, container, false);

        btnEscanear = (Button) v.findViewById(R.id.btnEscanear);
        btnBuscar = (Button) v.findViewById(R.id.btnBuscar);
        btnRegSalida = (Button) v.findViewById(R.id.btnRegSalida);
        btnNewVisi = (Button) v.findViewById(R.id.btnNewVisi);
        btnMenuNoti = (Button) v.findViewById(R.id.btnMenuNoti);
        btnAcceOt = (Button) v.findViewById(R.id.btnAcceOt);
        btnCerrar = (Button) v.findViewById(R.id.btnCerrar);

        //Establecer el manejador de fragment
        manager = getFragmentManager();

        // Acciones de cada boton
        btnEscanear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The integrator is built on the activity, so the scan result goes to the
                // activity's onActivityResult rather than this fragment's. Unlocking orientation
                // lets the scanner rotate, and ScannQR is used as the capture screen.
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setOrientationLocked(false);
                integrator.setCaptureActivity(ScannQR.class);
                integrator.initiateScan();
            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new FragBusqueda();
                FragmentManager manager = getFragmentManager();
                // replace removes this menu from the container. addToBackStack(null) records the
                // transaction, so Back pops it and restores the menu.
                manager.beginTransaction().replace(R.id.frame_vigilante, fragment).addToBackStack(null).commit();
            }
        });

        btnRegSalida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same replace-and-back-stack pattern as the search button, with a different
                // target fragment.
                Fragment frag = new FragBscSalida();
                FragmentManager manager = getFragmentManager();
                manager.beginTransaction().replace(R.id.frame_vigilante, frag).addToBackStack(null).commit();
            }
        });

        btnNewVisi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same replace-and-back-stack pattern, with a different target fragment.
                Fragment frag = new FragLisVisiVigi();
                FragmentManager manager = getFragmentManager();
                manager.beginTransaction().replace(R.id.frame_vigilante, frag).addToBackStack(null).commit();
            }
        });

        btnMenuNoti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same replace-and-back-stack pattern, with a different target fragment.
                Fragment frag = new FragListNotiVigi();
                FragmentManager manager = getFragmentManager();
                manager.beginTransaction().replace(R.id.frame_vigilante, frag).addToBackStack(null).commit();
            }
        });

        btnAcceOt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same replace-and-back-stack pattern, with a different target fragment.
                Fragment frag = new FragAccBsc();
                FragmentManager manager = getFragmentManager();
                manager.beginTransaction().replace(R.id.frame_vigilante, frag).addToBackStack(null).commit();
            }
        });

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs confirmation. "No" just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                String title = "Confirmar cierre de sesión:";
                String message = "¿Seguro que desea cerrar sesión?";
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Borrar todos los sharedpreferences (shared for login)
                        SharedPreferences eliminarShared = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = eliminarShared.edit();
                        // clear removes every key in the default preferences, including values
                        // other screens read, such as "idUser", "id_residencial" and "nombreUsr".
                        editor.clear();
                        //Aplicar el borrado
                        editor.apply();
                        dialog.dismiss();
                        // finishAffinity finishes this activity and those below it in the task.
                        // Login is then started, so Back cannot return to the guard screens.
                        getActivity().finishAffinity();
                        getActivity().finish();
                        Intent intet = new Intent(getActivity(), Login.class);
                        startActivity(intet);
                    }
                });
                dialog.create();
                dialog.show();
            }
        });

        return v;
    }
}
