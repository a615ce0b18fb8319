package nordarex.com;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Holds the resident's visit forms; the "dato" extra names the one to show: invitado, servicio or
 * frecuente (which reads "id_user_f" from this activity's intent).
 */
public class MainVisitas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_visitas);

        // A null or unknown "dato" leaves frame_visitas empty.
        String dato = getIntent().getStringExtra("dato");
        Fragment frag = null;
        if ("invitado".equals(dato)) {
            frag = new FragInvitado();
        } else if ("servicio".equals(dato)) {
            frag = new FragServicio();
        } else if ("frecuente".equals(dato)) {
            frag = new FragFrecuente();
        }
        if (frag != null) {
            // Not on the back stack, so Back finishes the activity.
            getFragmentManager().beginTransaction().replace(R.id.frame_visitas, frag).commit();
        }
    }
}
