/*
 * Robolectric tests of Login against the server that PruebaBase starts. They cover empty fields, a
 * guard login and a resident login reaching their own activities, a wrong password, a login with
 * no network, and password recovery through DialogRecPass. Each test opens Login with the launcher
 * intent and types and taps through the helpers. Each then waits for a toast, a started activity
 * or a server row.
 */
package nordarex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends PruebaBase {

    /**
     * Builds Login with the package's launch intent, as the launcher would start it; setup takes
     * it through create, start and resume.
     */
    static Login abrirLogin() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Login.class, lanzador).setup().get();
    }

    /**
     * Fills both fields and taps the login button; the outcome arrives asynchronously, so callers
     * wait for it afterwards.
     */
    static void entrar(Login login, String usuario, String pass) {
        ((EditText) login.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.btnIniciar).performClick();
    }

    @Test
    public void elLanzadorMuestraLoginYPideTodosLosDatos() throws Exception {
        Login login = abrirLogin();
        assertNotNull(login.findViewById(R.id.etUsuario));
        assertNotNull(login.findViewById(R.id.etPass));
        // A user name with an empty password is enough to get the missing-data toast.
        entrar(login, "vigilante", "");
        esperarToast("Favor de ingresar todos los datos");
    }

    @Test
    public void unVigilanteEntraASuPantalla() throws Exception {
        Login login = abrirLogin();
        entrar(login, "vigilante", "vigi123");
        // A guard login starts MainActivityVigi with the extra "where" set to "login" and stores
        // idUser "1".
        assertEquals("login", iniciada(login, MainActivityVigi.class).getStringExtra("where"));
        assertEquals("1", prefs().getString("idUser", null));
    }

    @Test
    public void unResidenteEntraASuInicio() throws Exception {
        Login login = abrirLogin();
        entrar(login, "lmartinez", "pinos2024");
        iniciada(login, MainActivity.class);
        // The resident account is stored with idUser "2" and leads to MainActivity.
        assertEquals("2", prefs().getString("idUser", null));
    }

    @Test
    public void unParIncorrectoNoEsValido() throws Exception {
        Login login = abrirLogin();
        entrar(login, "lmartinez", "otra");
        esperarToast("Su usuario y/o contraseña no es válido. Intente nuevamente. Gracias.");
        // A rejected login must leave no idUser in the preferences.
        assertNull(prefs().getString("idUser", null));
    }

    @Test
    public void sinConexionNoSeEnviaNada() throws Exception {
        Login login = abrirLogin();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes NetworkUtil report no connection; the empty token kept
        // on the server for user 1 shows that no request was sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        entrar(login, "vigilante", "vigi123");
        esperarToast("Favor de checar conexión a Internet");
        assertEquals("", servidor.buscar(servidor.usuarios, "id", "1").get("token"));
    }

    @Test
    public void recuperarLaContrasena() throws Exception {
        Login login = abrirLogin();
        login.findViewById(R.id.tvOlvidoPass).performClick();
        // The recovery dialog is shown with the empty tag, so it is found by that tag.
        esperar(() -> login.getFragmentManager().findFragmentByTag("") instanceof DialogRecPass);
        View dialogo = login.getFragmentManager().findFragmentByTag("").getView();
        EditText usuario = (EditText) dialogo.findViewById(R.id.etUserPass);
        dialogo.findViewById(R.id.btnRecuperar).performClick();
        esperarToast("Favor de ingresar el usuario");

        usuario.setText("nadie");
        dialogo.findViewById(R.id.btnRecuperar).performClick();
        // Checked in order: empty field, unknown user, then a registered user.
        esperarToast("Alerta, este usuario no se encuentra registrado.");

        usuario.setText("rgarcia");
        dialogo.findViewById(R.id.btnRecuperar).performClick();
        esperarToast("Contraseña enviada al correo registrado.");
        String nueva = servidor.buscar(servidor.usuarios, "id", "3").get("pass");
        // The password the server now holds for user 3 must be the end of the mail body sent to
        // that user's address.
        assertTrue(servidor.buscar(servidor.correos, "para", "roberto.garcia@correo.example").get("cuerpo").endsWith(nueva));
    }
}
