package nordarex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.client.android.Intents;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VigilanteTest extends PruebaBase {

    static final int FRAME = R.id.frame_vigilante;

    static View menu(MainActivityVigi a, int boton) throws Exception {
        View b = fragmento(a, FRAME, FragInicioVigi.class).getView().findViewById(boton);
        b.performClick();
        return b;
    }

    static String texto(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void escribir(Fragment f, int id, String texto) {
        ((EditText) f.getView().findViewById(id)).setText(texto);
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    static ListView lista(Fragment f, int id, final int filas) throws Exception {
        final ListView lv = (ListView) f.getView().findViewById(id);
        esperar(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == filas);
        return lv;
    }

    /** The visit's screen as the app opens it from a typed code. */
    static FragEscaneado escaneado(String codigo) throws Exception {
        MainActivityVigi a = abrirVigilante(new Intent(RuntimeEnvironment.getApplication(), MainActivityVigi.class)
                .putExtra("where", "escribirDialog---" + codigo));
        return fragmento(a, FRAME, FragEscaneado.class);
    }

    static Intent foto() {
        return new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void inicioDelVigilanteGuardaSuResidencialYMuestraElMenu() throws Exception {
        MainActivityVigi a = vigilante();
        assertEquals("1", prefs().getString("id_Residencial", null));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.buscar(servidor.usuarios, "id", "1").get("token"));
        assertEquals(View.VISIBLE, fragmento(a, FRAME, FragInicioVigi.class).getView().findViewById(R.id.btnEscanear).getVisibility());
    }

    @Test
    public void escanearAbreLaVisitaYCancelarLoAvisa() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnEscanear);
        Intent escaneo = iniciada(a, ScannQR.class);
        shadowOf(a).receiveResult(escaneo, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "INV1001"));
        final FragEscaneado f = fragmento(a, FRAME, FragEscaneado.class);
        esperar(() -> texto(f, R.id.etNombre).equals("Carlos"));
        assertEquals("Martínez López", texto(f, R.id.tvFamilia));
        assertEquals("INVITADO", texto(f, R.id.tvTituloTipo));

        shadowOf(a).receiveResult(escaneo, Activity.RESULT_CANCELED, null);
        esperarToast("Cancelled");
    }

    @Test
    public void escribirElCodigoEnElEscanerAbreLaVisita() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnEscanear);
        ScannQR escaner = Robolectric.buildActivity(ScannQR.class, iniciada(a, ScannQR.class)).setup().get();
        escaner.findViewById(R.id.btnEscribirCodigo).performClick();
        esperar(() -> escaner.getFragmentManager().findFragmentByTag("") instanceof FragDialogEscribir);
        Fragment dialogo = escaner.getFragmentManager().findFragmentByTag("");
        click(dialogo, R.id.btnEscribir);
        esperarToast("Favor de ingresar el código");

        escribir(dialogo, R.id.etCodigo, "INV1001");
        click(dialogo, R.id.btnEscribir);
        final FragEscaneado f = fragmento(abrirVigilante(iniciada(escaner, MainActivityVigi.class)), FRAME, FragEscaneado.class);
        esperar(() -> texto(f, R.id.etNombre).equals("Carlos"));
    }

    @Test
    public void unCodigoExpiradoNoSeEncuentraYVuelveAlEscaner() throws Exception {
        FragEscaneado f = escaneado("INV0999");
        esperarToast("Sin Resultados");
        iniciada(f.getActivity(), ScannQR.class);
    }

    @Test
    public void registrarLaEntradaDeUnVisitanteEscaneado() throws Exception {
        final FragEscaneado f = escaneado("INV1001");
        esperar(() -> texto(f, R.id.etNombre).equals("Carlos"));
        escribir(f, R.id.etMarca, "Honda");
        escribir(f, R.id.etModelo, "Civic");
        escribir(f, R.id.etPlacas, "PQR-321");
        click(f, R.id.btnAccionIn);
        esperarToast("Favor de agregar todos los datos (*)");

        escribir(f, R.id.etNumTarjeton, "T-22");
        click(f, R.id.imvFoto);
        shadowOf(f.getActivity()).receiveResult(iniciada(f.getActivity(), Intent.ACTION_CHOOSER), Activity.RESULT_OK, foto());
        click(f, R.id.btnAccionIn);
        esperarToast("Visitante Guardado");
        assertEquals("inicio", iniciada(f.getActivity(), MainActivityVigi.class).getStringExtra("where"));
        Map<String, String> visita = servidor.buscar(servidor.visitas, "id", "1");
        assertEquals("llego", visita.get("estatus"));
        assertEquals("T-22", visita.get("tarjeton"));
        assertEquals("Honda", visita.get("marca"));
        assertTrue(new File(servidor.fotos, visita.get("ruta_imagen")).length() > 0);
    }

    @Test
    public void guardarMientrasLaFotoDelServidorNoCargaPideUnaImagen() throws Exception {
        cambiarVisita("1", "ruta_imagen", "carlos.jpg");
        final FragEscaneado f = escaneado("INV1001");
        esperar(() -> texto(f, R.id.etNombre).equals("Carlos"));
        escribir(f, R.id.etMarca, "Honda");
        escribir(f, R.id.etModelo, "Civic");
        escribir(f, R.id.etPlacas, "PQR-321");
        escribir(f, R.id.etNumTarjeton, "T-22");
        click(f, R.id.btnAccionIn);
        esperarToast("Favor de agregar una imagen");
        assertEquals("aunnollega", servidor.buscar(servidor.visitas, "id", "1").get("estatus"));
    }

    /** FragBusqueda, from the menu: the tower at that position of the spinner and the apartment. */
    static void buscar(MainActivityVigi a, int torre, String depa) throws Exception {
        menu(a, R.id.btnBuscar);
        FragBusqueda busqueda = fragmento(a, FRAME, FragBusqueda.class);
        final Spinner torres = (Spinner) busqueda.getView().findViewById(R.id.spCondominios);
        esperar(() -> torres.getAdapter() != null && torres.getAdapter().getCount() == 2);
        torres.setSelection(torre);
        escribir(busqueda, R.id.etNumDepa, depa);
        click(busqueda, R.id.btnBuscar);
    }

    @Test
    public void buscarPorTorreYDepartamentoListaVisitantesYFamilia() throws Exception {
        MainActivityVigi a = vigilante();
        buscar(a, 0, "101");
        FragResBus resultados = fragmento(a, FRAME, FragResBus.class);
        ListView lv = lista(resultados, R.id.lvResultados, 3);
        assertEquals("Martínez López", texto(resultados, R.id.tvFamilia));
        assertEquals("Torre: Torre A - Departamento: 101", texto(resultados, R.id.tvDepa));

        String id = ((Map<String, String>) lv.getAdapter().getItem(0)).get("id");
        lv.performItemClick(null, 0, 0);
        final FragEscaneado f = fragmento(abrirVigilante(iniciada(a, MainActivityVigi.class)), FRAME, FragEscaneado.class);
        final String nombre = servidor.buscar(servidor.visitas, "id", id).get("nombre");
        esperar(() -> texto(f, R.id.etNombre).equals(nombre));
    }

    @Test
    public void unDepartamentoQueNoExisteVuelveALaBusqueda() throws Exception {
        MainActivityVigi a = vigilante();
        buscar(a, 0, "999");
        esperarToast("Este departamento no existe");
        fragmento(a, FRAME, FragBusqueda.class);
    }

    @Test
    public void sinResidencialNiTorresLasBusquedasNoFallan() throws Exception {
        MainActivityVigi a = vigilante();
        prefs().edit().remove("id_Residencial").commit();
        menu(a, R.id.btnRegSalida);
        fragmento(a, FRAME, FragBscSalida.class);
        a.onBackPressed();
        menu(a, R.id.btnAcceOt);
        FragAccBsc accesos = fragmento(a, FRAME, FragAccBsc.class);
        esperarToast("Falló en recibir datos");
        click(accesos, R.id.btnBuscar);
        esperarToast("Sin Accesos otorgados");
        a.onBackPressed();
        menu(a, R.id.btnBuscar);
        FragBusqueda busqueda = fragmento(a, FRAME, FragBusqueda.class);
        esperarToast("Falló en recibir datos");
        click(busqueda, R.id.btnBuscar);
        esperar(() -> ShadowToast.showedToast("Este departamento no existe"));
    }

    @Test
    public void registrarUnVisitanteNuevoEnLaCaseta() throws Exception {
        MainActivityVigi a = vigilante();
        buscar(a, 1, "202");
        final FragResBus resultados = fragmento(a, FRAME, FragResBus.class);
        esperar(() -> texto(resultados, R.id.tvFamilia).equals("García Núñez"));
        click(resultados, R.id.btnRegistro);

        final FragNewVisVig f = fragmento(a, FRAME, FragNewVisVig.class);
        click(f, R.id.btnRegistro);
        esperarToast("Favor de completar todos los campos(*)");
        escribir(f, R.id.etApellidoPa, "Durán");
        escribir(f, R.id.etApellidoMa, "Peña");
        escribir(f, R.id.etNombre, "Raúl");
        escribir(f, R.id.etVehiculo, "Chevrolet");
        escribir(f, R.id.etModelo, "Aveo");
        escribir(f, R.id.etPlacas, "JKL-852");
        escribir(f, R.id.etTarjeton, "T-30");
        ((Spinner) f.getView().findViewById(R.id.spTipoVi)).setSelection(2);
        esperar(() -> f.getView().findViewById(R.id.llNameCom).getVisibility() == View.VISIBLE);
        escribir(f, R.id.etCompaniaSer, "Fumigadora Sur");
        click(f, R.id.imgFoto);
        shadowOf(a).receiveResult(iniciada(a, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, foto());
        click(f, R.id.btnRegistro);
        esperarToast("Visitante Guardado");
        Map<String, String> nueva = servidor.buscar(servidor.visitas, "nombre", "Raúl");
        assertEquals("3", nueva.get("id_user"));
        assertEquals("2", nueva.get("acceso"));
        assertEquals("3", nueva.get("tipo"));
        assertEquals("Fumigadora Sur", nueva.get("compania"));
        assertTrue(new File(servidor.fotos, nueva.get("ruta_imagen")).length() > 0);
    }

    @Test
    public void registrarLaSalidaDeUnProveedor() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnRegSalida);
        FragBscSalida busqueda = fragmento(a, FRAME, FragBscSalida.class);
        click(busqueda, R.id.btnBuscar);
        esperarToast("Favor de ingresaro por lo menos uno de los dos datos");
        escribir(busqueda, R.id.etNumTarS, "T-15");
        click(busqueda, R.id.btnBuscar);
        ListView lv = lista(busqueda, R.id.lvResSa, 1);
        escribir(busqueda, R.id.etNumTarS, "");
        escribir(busqueda, R.id.etApellidoS, "pérez");
        click(busqueda, R.id.btnBuscar);
        esperarToast("Sin Resultados");
        assertEquals(0, lv.getCount());

        escribir(busqueda, R.id.etApellidoS, "");
        escribir(busqueda, R.id.etNumTarS, "T-15");
        click(busqueda, R.id.btnBuscar);
        lista(busqueda, R.id.lvResSa, 1).performItemClick(null, 0, 0);
        final fragConfSal f = fragmento(a, FRAME, fragConfSal.class);
        esperar(() -> texto(f, R.id.tvNombresSal).equals("Elena"));
        assertEquals("Proveedor de servicios", texto(f, R.id.tvTituloTipo));
        click(f, R.id.btnAccionInSal);
        assertEquals("login", iniciada(a, MainActivityVigi.class).getStringExtra("where"));
        Map<String, String> visita = servidor.buscar(servidor.visitas, "id", "4");
        assertEquals("salio", visita.get("estatus"));
        assertTrue(visita.get("fecha_salida").startsWith(new SimpleDateFormat("yyyy-").format(new Date())));
    }

    @Test
    public void listaDeVisitantesFiltraYAbreElEstadoDeLaVisita() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnNewVisi);
        FragLisVisiVigi f = fragmento(a, FRAME, FragLisVisiVigi.class);
        ListView lv = lista(f, R.id.lvVisitantesVigi, 6);
        escribir(f, R.id.etBuscar, "zzz");
        esperarToast("Falló en recibir datos");
        assertEquals(0, lv.getCount());
        for (String letras : new String[]{"m", "mi", "mig", "miguel"}) escribir(f, R.id.etBuscar, letras);
        lista(f, R.id.lvVisitantesVigi, 1);
        esperar(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
        lv.performItemClick(null, 0, 0);
        final EtatusVisitaVigi estatus = fragmento(a, FRAME, EtatusVisitaVigi.class);
        esperar(() -> texto(estatus, R.id.tvNombres).equals("Miguel"));
        assertEquals("Proveedor de servicios", texto(estatus, R.id.tvTitulo));
        assertEquals("Concedio el acceso", texto(estatus, R.id.btnAcceso));
    }

    ListView notificaciones(MainActivityVigi a) throws Exception {
        menu(a, R.id.btnMenuNoti);
        return lista(fragmento(a, FRAME, FragListNotiVigi.class), R.id.lvNoti, 6);
    }

    /** Taps the row of the visitor with that name, as the guard does. */
    EtatusVisitaVigi abrir(MainActivityVigi a, ListView lv, String nombre) throws Exception {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String id = ((Map<String, String>) lv.getAdapter().getItem(i)).get("idVisi");
            if (servidor.buscar(servidor.visitas, "id", id).get("nombre").equals(nombre)) {
                lv.performItemClick(null, i, i);
            }
        }
        return fragmento(a, FRAME, EtatusVisitaVigi.class);
    }

    @Test
    public void notificacionesDelVigilantePorEstadoDeAcceso() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnMenuNoti);
        a.getFragmentManager().executePendingTransactions();
        ShadowDialog.getLatestDialog().cancel();
        a.onBackPressed();
        a.getFragmentManager().executePendingTransactions();
        ListView lv = notificaciones(a);
        for (int i = 0; i < 6; i++) {
            Map<String, String> fila = (Map<String, String>) lv.getAdapter().getItem(i);
            ImageView icono = (ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.imgNoti);
            boolean concedido = servidor.buscar(servidor.visitas, "id", fila.get("idVisi")).get("acceso").equals("1");
            assertEquals(concedido ? R.drawable.cricle_green : R.drawable.circle_red, shadowOf(icono.getDrawable()).getCreatedFromResId());
        }
        EtatusVisitaVigi estatus = abrir(a, lv, "Sofía");
        assertTrue(estatus.getArguments().getString("titulo").contains("aun no concede el acceso"));
        assertEquals(View.VISIBLE, estatus.getView().findViewById(R.id.llBtnsAcceso).getVisibility());
    }

    @Test
    public void concederElAccesoAUnaVisitaEnEspera() throws Exception {
        MainActivityVigi a = vigilante();
        final EtatusVisitaVigi estatus = abrir(a, notificaciones(a), "Sofía");
        esperar(() -> texto(estatus, R.id.tvNombres).equals("Sofía"));
        servidor.caido = true;
        click(estatus, R.id.btnCondeAcceso);
        esperarToast("Algo Salio mal intente de nuevo más tarde");
        servidor.caido = false;
        click(estatus, R.id.btnCondeAcceso);
        esperarToast("Acepto visita");
        assertEquals("1", servidor.buscar(servidor.visitas, "id", "3").get("acceso"));
        assertEquals("estatusvigi", iniciada(a, MainActivityVigi.class).getStringExtra("where"));
    }

    @Test
    public void accesosOtorgadosConFechaHoraYDetalle() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnAcceOt);
        FragAccBsc busqueda = fragmento(a, FRAME, FragAccBsc.class);
        final Spinner torres = (Spinner) busqueda.getView().findViewById(R.id.spTorres);
        esperar(() -> torres.getAdapter() != null && torres.getAdapter().getCount() == 3);
        escribir(busqueda, R.id.etBuscarName, "elena");
        click(busqueda, R.id.btnBuscar);
        ListView lv = lista(busqueda, R.id.lvResAcc, 1);
        View fila = lv.getAdapter().getView(0, null, lv);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) fila.findViewById(R.id.tvFecha)).getText().toString());
        assertEquals("09:15:00", ((TextView) fila.findViewById(R.id.tvHora)).getText().toString());
        escribir(busqueda, R.id.etBuscarName, "zzz");
        click(busqueda, R.id.btnBuscar);
        esperarToast("Sin Accesos otorgados");
        assertEquals(0, lv.getCount());

        cambiarVisita("4", "fecha_salida", "");
        escribir(busqueda, R.id.etBuscarName, "elena");
        click(busqueda, R.id.btnBuscar);
        lista(busqueda, R.id.lvResAcc, 1).performItemClick(null, 0, 0);
        final FragConfAcc f = fragmento(a, FRAME, FragConfAcc.class);
        esperar(() -> texto(f, R.id.tvTarjeton).equals("T-15"));
        assertEquals("09:15:00", texto(f, R.id.tvHoraEntraSal));
        assertEquals("", texto(f, R.id.tvHoraSal));
        assertEquals("Elena", texto(f, R.id.tvNombresSal));
        assertEquals("PROVEEDOR DE SERVICIO", texto(f, R.id.tvTituloTipo));
    }

    @Test
    public void cerrarSesionBorraLasPreferenciasYVuelveAlLogin() throws Exception {
        MainActivityVigi a = vigilante();
        menu(a, R.id.btnCerrar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        iniciada(a, Login.class);
        assertNull(prefs().getString("idUser", null));
        assertNull(prefs().getString("id_Residencial", null));
    }

    @Test
    public void alertaDeVisitanteAutorizadoAbreLasNotificaciones() throws Exception {
        MainActivityVigi a = vigilante();
        a.sendBroadcast(new Intent("INTENT_VIGILANTE"));
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        int alertas = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) alertas++;
        assertEquals(1, alertas);
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Han autorizado un visitante:", ((TextView) alerta.findViewById(android.R.id.message)).getText().toString());
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent ver = iniciada(a, MainActivityVigi.class);
        assertEquals("notifica", ver.getStringExtra("where"));
        assertNotNull(fragmento(abrirVigilante(ver), FRAME, FragListNotiVigi.class));
    }
}
