/*
 * Robolectric tests of the resident side. They cover the home and its menu, the forms opened from
 * the home tiles, frequent visitors, and the access control list with ExpiroDialog and
 * InvitadoDialog. They also cover e-mailing a code, answering a new-visitor notification,
 * ActivityNoti with another type, and the token refresh log. Helpers at the top open MainActivity
 * or MainVisitas the way the app does and wait for fragments and dialogs, reusing VigilanteTest's
 * view helpers. Server rows are read or changed directly to check what each screen sent or shows.
 */
package nordarex.com;

import static nordarex.com.VigilanteTest.click;
import static nordarex.com.VigilanteTest.escribir;
import static nordarex.com.VigilanteTest.foto;
import static nordarex.com.VigilanteTest.lista;
import static nordarex.com.VigilanteTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ResidenteTest extends PruebaBase {

    /**
     * The container that MainActivity replaces its fragments in.
     */
    static final int FRAME = R.id.content_frame;

    /** The resident's home, started as Login starts it, once getResidente.php has answered. */
    static MainActivity residente() throws Exception {
        // The session must be stored before building, since onCreate reads idUser; waiting for
        // FragInicio means onPostExecute has run.
        sesion("2", "2");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragmento(a, FRAME, FragInicio.class);
        return a;
    }

    static <T extends Fragment> T desdeElMenu(MainActivity a, int opcion, Class<T> clase) throws Exception {
        // The tap goes through onOptionsItemSelected, which replaces content_frame and adds a
        // back-stack entry.
        shadowOf(a).clickMenuItem(opcion);
        return fragmento(a, FRAME, clase);
    }

    static <T extends Fragment> T formulario(Intent intent, Class<T> clase) throws Exception {
        // MainVisitas picks its fragment from the intent's "dato" extra, so the intent decides
        // which class to expect.
        return fragmento(Robolectric.buildActivity(MainVisitas.class, intent).setup().get(), R.id.frame_visitas, clase);
    }

    /** A frequent visitor's form, opened as FragFrecList opens it, once loaded. */
    static FragFrecuente frecuente(String id, final String nombre) throws Exception {
        sesion("2", "2");
        final FragFrecuente f = formulario(new Intent(RuntimeEnvironment.getApplication(), MainVisitas.class)
                .putExtra("dato", "frecuente").putExtra("id_user_f", id), FragFrecuente.class);
        // The form loads asynchronously; the name field reaching the expected text marks the end
        // of loading.
        esperar(() -> texto(f, R.id.etNombreFre).equals(nombre));
        return f;
    }

    static <T extends DialogFragment> T dialogo(final Activity a, final Class<T> clase) throws Exception {
        // The dialogs on these screens are shown with the empty tag, so waiting on that tag finds
        // them.
        esperar(() -> clase.isInstance(a.getFragmentManager().findFragmentByTag("")));
        return clase.cast(a.getFragmentManager().findFragmentByTag(""));
    }

    /** Taps the row of the access control list whose visitor has that name. */
    static void tocarControl(MainActivity a, String nombre) throws Exception {
        // The access control list must hold four rows; each row's map keeps the visitor name under
        // "nombreVisi".
        ListView lv = lista(desdeElMenu(a, R.id.menu_control, FragFrecList.class), R.id.lvFrecuentes, 4);
        for (int i = 0; i < 4; i++) {
            if (((Map<String, String>) lv.getAdapter().getItem(i)).get("nombreVisi").equals(nombre)) {
                // Every matching row is clicked, so two rows with the same name would open two
                // dialogs.
                lv.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void inicioDelResidenteGuardaSusDatosSaludaYSuMenuLlegaALasListas() throws Exception {
        MainActivity a = residente();
        assertEquals("Bienvenido Laura Martínez", texto(fragmento(a, FRAME, FragInicio.class), R.id.tvUser));
        assertEquals("1", prefs().getString("id_residencial", null));
        assertEquals("Residencial Los Pinos", prefs().getString("nombreResidencial", null));
        assertEquals("101", prefs().getString("depa", null));
        // The token that getResidente sent must be the one the server now stores for user 2.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.buscar(servidor.usuarios, "id", "2").get("token"));
        // Each list is left, going back, before its reply arrives.
        for (int opcion : new int[]{R.id.menu_notificaciones, R.id.menu_control}) {
            shadowOf(a).clickMenuItem(opcion);
            // Running the pending transaction starts the list's request, and popping at once
            // leaves the list before its reply arrives; the frequent list opened after this must
            // still load.
            a.getFragmentManager().executePendingTransactions();
            a.getFragmentManager().popBackStackImmediate();
        }
        FragFrecList frecuentes = desdeElMenu(a, R.id.menu_frecuentes, FragFrecList.class);
        assertEquals("Visitas Frecuentes", texto(frecuentes, R.id.tvTituloList));
        // Waits until the frequent list shows two rows.
        lista(frecuentes, R.id.lvFrecuentes, 2);
    }

    @Test
    public void losMosaicosAbrenLosFormulariosDeVisita() throws Exception {
        MainActivity a = residente();
        FragInicio inicio = fragmento(a, FRAME, FragInicio.class);
        click(inicio, R.id.btnInvitado);
        formulario(iniciada(a, MainVisitas.class), FragInvitado.class);
        click(inicio, R.id.btnServicio);
        Spinner tiempos = (Spinner) formulario(iniciada(a, MainVisitas.class), FragServicio.class).getView().findViewById(R.id.spTimepoSer);
        // The service form offers five time choices, the first being "1 hora".
        assertEquals(5, tiempos.getAdapter().getCount());
        assertEquals("1 hora", tiempos.getAdapter().getItem(0).toString());
        click(inicio, R.id.btnFrecuente);
        FragFrecuente nuevo = formulario(iniciada(a, MainVisitas.class), FragFrecuente.class);
        // Opened from the home tile without an id, the frequent form hides the QR button.
        assertEquals(View.GONE, nuevo.getView().findViewById(R.id.btnGenerarQr).getVisibility());
    }

    @Test
    public void visitasFrecuentesSeListanSeAbrenYAceptanFoto() throws Exception {
        MainActivity a = residente();
        ListView lv = lista(desdeElMenu(a, R.id.menu_frecuentes, FragFrecList.class), R.id.lvFrecuentes, 2);
        assertEquals("Ana Torres", ((Map<String, String>) lv.getAdapter().getItem(0)).get("nombre"));
        lv.performItemClick(null, 0, 0);
        Intent intent = iniciada(a, MainVisitas.class);
        // The tapped row's id reaches MainVisitas as "id_user_f".
        assertEquals("1", intent.getStringExtra("id_user_f"));
        final FragFrecuente f = formulario(intent, FragFrecuente.class);
        esperar(() -> texto(f, R.id.etApellidoPaFre).equals("Torres"));
        assertEquals("INE111", texto(f, R.id.etIDFre));

        click(f, R.id.imgFoto);
        Intent resultado = foto();
        // Answers the ImagePicker chooser with a camera result carrying a "data" bitmap; the form
        // must show that same bitmap object, not a copy.
        shadowOf(f.getActivity()).receiveResult(iniciada(f.getActivity(), Intent.ACTION_CHOOSER), Activity.RESULT_OK, resultado);
        ImageView imagen = (ImageView) f.getView().findViewById(R.id.imgFoto);
        assertTrue(((BitmapDrawable) imagen.getDrawable()).getBitmap() == resultado.getExtras().get("data"));
    }

    @Test
    public void generarElQrDeUnaVisitaFrecuente() throws Exception {
        FragFrecuente f = frecuente("1", "Ana");
        click(f, R.id.btnGenerarQr);
        InvitadoDialog qr = dialogo(f.getActivity(), InvitadoDialog.class);
        Map<String, String> visita = servidor.buscar(servidor.visitas, "nombre", "Ana");
        // Generating the QR creates a visit for user 2 with status "aunnollega", and the dialog
        // receives that visit's code.
        assertEquals(visita.get("codigo"), qr.getArguments().getString("codigo"));
        assertEquals("2", visita.get("id_user"));
        assertEquals("aunnollega", visita.get("estatus"));
        assertTrue(((BitmapDrawable) ((ImageView) qr.getView().findViewById(R.id.imgQr)).getDrawable()).getBitmap().getWidth() > 0);
        // The countdown text must read 11 or 12 hours, then minutes and seconds.
        assertTrue(texto(qr, R.id.tvTiempo).matches("1[12]:[0-5][0-9]:[0-5][0-9]"));
    }

    @Test
    public void eliminarUnaVisitaFrecuente() throws Exception {
        FragFrecuente f = frecuente("2", "Pedro");
        click(f, R.id.btnEliFrec);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the alert deletes frequent row 2 on the server, after which the form starts
        // MainActivity.
        esperar(() -> servidor.buscar(servidor.frecuentes, "id", "2") == null);
        iniciada(f.getActivity(), MainActivity.class);
    }

    @Test
    public void controlDeAccesoMuestraElEstadoYAbreElDialogoDeCadaVisita() throws Exception {
        // Visit 2 is marked as arrived before the list loads, so its row's action text comes from
        // that status.
        cambiarVisita("2", "estatus", "llego");
        MainActivity a = residente();
        ListView lv = lista(desdeElMenu(a, R.id.menu_control, FragFrecList.class), R.id.lvFrecuentes, 4);
        for (int i = 0; i < 4; i++) {
            String nombre = ((Map<String, String>) lv.getAdapter().getItem(i)).get("nombreVisi");
            String accion = ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvAccion)).getText().toString();
            // The action text shows the visit state, with a line break inside it.
            if (nombre.equals("Carlos Mendoza")) assertEquals("Aun no \n llega", accion);
            if (nombre.equals("Luis Paredes")) assertEquals("Visitante \n salio", accion);
        }
        tocarControl(a, "Miguel Herrera");
        ExpiroDialog expiro = dialogo(a, ExpiroDialog.class);
        assertEquals("Gas del Valle", texto(expiro, R.id.tvCompania));
        TextView tiempo = (TextView) expiro.getView().findViewById(R.id.tvTiempo);
        // The time text must not change after closing, which shows that ExpiroDialog's timer stops
        // on dismiss.
        click(expiro, R.id.tvClose);
        String alCerrar = tiempo.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(alCerrar, tiempo.getText().toString());

        tocarControl(a, "Carlos Mendoza");
        InvitadoDialog invitado = dialogo(a, InvitadoDialog.class);
        assertEquals("INV1001", invitado.getArguments().getString("codigo"));
        // With the server failing, the list emptying after the dismiss shows that the dismiss
        // reaches the list, which reloads and gets no rows.
        servidor.caido = true;
        invitado.dismiss();
        final ListView control = (ListView) fragmento(a, FRAME, FragFrecList.class).getView().findViewById(R.id.lvFrecuentes);
        esperar(() -> control.getCount() == 0);
    }

    @Test
    public void eliminarElAccesoDeUnProveedor() throws Exception {
        MainActivity a = residente();
        tocarControl(a, "Miguel Herrera");
        // The cancel button in ExpiroDialog removes visit 2 from the server.
        click(dialogo(a, ExpiroDialog.class), R.id.tvBtnCancel);
        esperarToast("Se borro el acceso");
        assertNull(servidor.buscar(servidor.visitas, "id", "2"));
    }

    @Test
    public void enviarElCodigoPorCorreo() throws Exception {
        MainActivity a = residente();
        tocarControl(a, "Carlos Mendoza");
        click(dialogo(a, InvitadoDialog.class), R.id.btnEnviarCorreo);
        DialogCorreo correo = dialogo(a, DialogCorreo.class);
        // An empty address gives the warning toast and sends nothing; the filled address then
        // sends the mail.
        escribir(correo, R.id.etEmailInvitado, "");
        click(correo, R.id.btnEnviarCorreo);
        esperarToast("Favor de ingresar corre");
        escribir(correo, R.id.etEmailInvitado, "carlos@correo.example");
        click(correo, R.id.btnEnviarCorreo);
        esperarToast("Correo enviado");
        String cuerpo = servidor.buscar(servidor.correos, "para", "carlos@correo.example").get("cuerpo");
        // The mail body must hold the access code and the residential's name.
        assertTrue(cuerpo.contains("INV1001"));
        assertTrue(cuerpo.contains("Residencial Los Pinos"));
        // After the mail is sent, the app returns to MainActivity.
        iniciada(a, MainActivity.class);
    }

    @Test
    public void responderAUnVisitanteNuevoDesdeLasNotificaciones() throws Exception {
        MainActivity a = residente();
        ListView lv = lista(desdeElMenu(a, R.id.menu_notificaciones, FragListNoti.class), R.id.lvNoti, 2);
        // Row 0 is the departure notice, and row 1 is the new-visitor notice, which opens
        // ActivityNoti.
        assertEquals("Tú visita: Luis Paredes salió", ((Map<String, String>) lv.getAdapter().getItem(0)).get("titulo"));
        assertEquals("Tienes un nuevo visitante", ((Map<String, String>) lv.getAdapter().getItem(1)).get("titulo"));
        lv.performItemClick(null, 1, 1);
        Intent intent = iniciada(a, ActivityNoti.class);
        // Robolectric only records the started intent, so ActivityNoti is built from it here.
        ActivityNoti noti = Robolectric.buildActivity(ActivityNoti.class, intent).setup().get();
        final FragNewVisita f = fragmento(noti, R.id.content_frame_noti, FragNewVisita.class);
        esperar(() -> texto(f, R.id.etNombreFre).equals("Sofía"));
        assertEquals("XYZ-987", texto(f, R.id.tvPlacas));
        // Accepting sets "acceso" to "1" on visit 3 and finishes ActivityNoti.
        click(f, R.id.btnCeceder);
        esperarToast("Acepto visita");
        assertEquals("1", servidor.buscar(servidor.visitas, "id", "3").get("acceso"));
        assertTrue(noti.isFinishing());
    }

    @Test
    public void activityNotiConOtroTipoPideOtraAccion() throws Exception {
        // With "tipo" set to "salio", ActivityNoti only shows a toast asking for another action.
        Robolectric.buildActivity(ActivityNoti.class, new Intent(RuntimeEnvironment.getApplication(), ActivityNoti.class)
                .putExtra("tipo", "salio").putExtra("idVisi", "5")).setup();
        assertEquals("Seleccione otra accion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alRenovarseElTokenSeRegistraEnElLog() {
        // Creates the service and calls onTokenRefresh directly; the current token must then
        // appear in a log under the tag FirebaseIdService.
        Robolectric.buildService(nordarex.com.FirebaseInstanceIdService.class).create().get().onTokenRefresh();
        boolean registrado = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseIdService")) {
            registrado |= item.msg.equals("Refresh token: " + FirebaseInstanceId.getInstance().getToken());
        }
        assertTrue(registrado);
    }
}
