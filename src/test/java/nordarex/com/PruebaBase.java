package nordarex.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * Starts the stand-in backend in-process (seeded anew for each test) and waits for the app's
 * AsyncTasks, which run on real background threads, by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    Servidor servidor;

    @Before
    public void arrancarServidor() throws Exception {
        // A fresh server for each test, so data changed by one test never reaches the next.
        servidor = Servidor.arrancar();
        servidor.sembrar();
    }

    /** Sets campo of the visit with that id in the server's table, as the backend would have it. */
    void cambiarVisita(String id, String campo, String valor) {
        // Holds servidor's monitor while editing, because requests are handled on other threads.
        synchronized (servidor) {
            for (Map<String, String> v : servidor.visitas) if (v.get("id").equals(id)) v.put(campo, valor);
        }
    }

    static void esperar(Callable<Boolean> condicion) throws Exception {
        // 15 s deadline, in nanoseconds.
        long limite = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < limite) {
            // Idling the looper runs posted work such as onPostExecute; the sleep gives background
            // threads real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (Boolean.TRUE.equals(condicion.call())) return;
            Thread.sleep(10);
        }
        fail("La condición no se cumplió a tiempo");
    }

    static void esperarToast(final String texto) throws Exception {
        // Only the latest toast is compared; a matching toast already replaced by a later one is
        // missed.
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Fragment> T fragmento(final Activity actividad, final int contenedor, final Class<T> clase) throws Exception {
        // Waits because fragment commits, and AsyncTasks that replace fragments, finish later.
        esperar(() -> clase.isInstance(actividad.getFragmentManager().findFragmentById(contenedor)));
        return clase.cast(actividad.getFragmentManager().findFragmentById(contenedor));
    }

    /** The next activity that actividad starts of that class or action (others, such as permission requests, are skipped). */
    static Intent iniciada(final Activity actividad, final Object claseOAccion) throws Exception {
        // A Class is matched against the started component's name, a String against the intent's
        // action.
        final String nombre = claseOAccion instanceof Class ? ((Class<?>) claseOAccion).getName() : (String) claseOAccion;
        final Intent[] encontrada = new Intent[1];
        esperar(() -> {
            // Each poll drains every started intent and the last match wins. Intents that do not
            // match are discarded, so a later call cannot find them.
            for (Intent i; (i = shadowOf(actividad).getNextStartedActivity()) != null; ) {
                if (nombre.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(nombre)) encontrada[0] = i;
            }
            return encontrada[0] != null;
        });
        return encontrada[0];
    }

    /** The preferences Login leaves for the user that logged in. */
    static void sesion(String idUser, String tipo) {
        // Tipo "1" is used for the guard and "2" for the resident.
        prefs().edit().putString("idUser", idUser).putString("tipoUSR", tipo).apply();
    }

    /** The guard's home, started as Login starts it, once getVigi.php has stored the complex. */
    static MainActivityVigi vigilante() throws Exception {
        return abrirVigilante(new Intent(RuntimeEnvironment.getApplication(), MainActivityVigi.class).putExtra("where", "login"));
    }

    /** MainActivityVigi opened with intent by the logged-in guard (as Login leaves the preferences). */
    static MainActivityVigi abrirVigilante(Intent intent) throws Exception {
        sesion("1", "1");
        MainActivityVigi actividad = Robolectric.buildActivity(MainActivityVigi.class, intent).setup().get();
        // The guard's key is "id_Residencial" with a capital R, unlike the resident's
        // "id_residencial".
        esperar(() -> prefs().getString("id_Residencial", null) != null);
        return actividad;
    }
}
