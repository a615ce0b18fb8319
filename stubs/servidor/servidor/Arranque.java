/*
 * Starts the app here, where Robolectric is its host: the stand-in backend (Servidor) and the
 * launcher activity, Login, started from the manifest's MAIN/LAUNCHER intent; prints what the screen
 * shows. Run it with the README's start command; it is not one of the tests.
 */
package servidor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        Servidor.arrancar();
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity actividad = Robolectric.buildActivity(Class.forName(lanzador.getComponent().getClassName())
                .asSubclass(Activity.class), lanzador).setup().get();
        System.out.println("Pantalla " + actividad.getClass().getSimpleName() + ":");
        mostrar(actividad.getWindow().getDecorView(), "  ");
    }

    private static void mostrar(View v, String sangria) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(sangria + v.getClass().getSimpleName() + ": "
                    + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                mostrar(((ViewGroup) v).getChildAt(i), sangria);
            }
        }
    }
}
