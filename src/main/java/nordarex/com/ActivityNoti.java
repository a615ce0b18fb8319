/*
 * Reads the "tipo" and "idVisi" extras of the launching intent. For tipo "nuevo" it puts
 * FragNewVisita into content_frame_noti and passes idVisi on as that fragment's argument; any
 * other tipo only shows a toast.
 */
package nordarex.com;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityNoti extends AppCompatActivity {

    TextView tvTituloNoti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti);

        tvTituloNoti = (TextView)findViewById(R.id.tvTituloNoti);

        String tipo = getIntent().getExtras().getString("tipo");
        String idVisi = getIntent().getExtras().getString("idVisi");

        // The intent must carry "tipo", because equals is called on it directly. A null idVisi is
        // still passed along to the fragment.
        if (tipo.equals("nuevo")){
            Fragment frag = new FragNewVisita();
            android.app.FragmentManager fragmentManager = getFragmentManager();
            Bundle bundle1 = new Bundle();
            bundle1.putString("idVisi", idVisi);
            frag.setArguments(bundle1);
            fragmentManager.beginTransaction().replace(R.id.content_frame_noti, frag).commit();

        }else{
            Toast.makeText(this,"Seleccione otra accion",Toast.LENGTH_LONG).show();

        }


    }
}
