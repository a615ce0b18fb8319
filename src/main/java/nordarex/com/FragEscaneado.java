/*
 * A fragment that loads one visitor record from the server by scanned code or by id, fills the
 * form with it, lets the user attach or replace a photo, and saves the photo and form data back
 * through an upload. onCreateView starts getVisit, whose onPostExecute fills the fields and, when
 * the record has a photo path, prepares a destination file. A photo picked through the picker
 * lands in onActivityResult, which sets mBitmap and a fresh file. The save button validates the
 * fields, saveFile writes the JPEG, and DoFileUpload sends it. Shared fragment fields carry the
 * bitmap, file path, visitor id, copied form values and upload result between these steps.
 */
package nordarex.com;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared by the two inner AsyncTasks and the click listeners, so the
 * order of loading, picking and saving decides what each field holds.
 */
public class FragEscaneado extends Fragment {

    View v;
    TextView tvDepa, tvFamilia, tvTituloTipo, tvNombreComp, tvTEstancia, tvEmail;
    EditText etNombreComp, etTEstancia, etEmail, etNombre, etApellidoPa, etApellidoMa, etMarca, etModelo, etPlacas, etTelefono, etNumIfe, etNumTarjeton;
    ImageView imvFoto, imvAddFre;
    Button btnAccionIn;
    /**
     * sCodigo and sIdVisitante come from the fragment arguments; sIdVisitante is later replaced by
     * the id in the server response; an empty ruta_imagen means the record has no stored photo.
     */
    String sCodigo, sIdVisitante, ruta_imagen = "";
    private Bitmap bitmapRotate, bitmap;
    ArrayList<HashMap<String, String>> getVisitante = new ArrayList<HashMap<String, String>>();
    JSONArray arrVisitante;
    JsonParser jsonParser = new JsonParser();
    /**
     * Only DoFileUpload creates this dialog; getVisit just dismisses it if one exists and is
     * showing.
     */
    private ProgressDialog pDialog;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    private String GET_VISI;
    /**
     * tieneImage and vfImage are both set to true only when the server record has a photo path,
     * and vfImage decides how the save button obtains the bitmap.
     */
    boolean tieneImage, vfImage ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v =  inflater.inflate(R.layout.frag_escaneado, container, false);
        // Endpoint for the lookup, built from the url_data string resource.
        GET_VISI = getResources().getString(R.string.url_data)+"getVisitante.php";

        // Both flags are reset every time the view is created, so a recreated view starts as if
        // there were no server photo.
        tieneImage = false;
        vfImage = false;

        tvFamilia = (TextView) v.findViewById(R.id.tvFamilia);
        tvDepa = (TextView) v.findViewById(R.id.tvDepa);
        tvTituloTipo = (TextView) v.findViewById(R.id.tvTituloTipo);
        tvNombreComp = (TextView) v.findViewById(R.id.tvNombreComp);
        tvTEstancia = (TextView) v.findViewById(R.id.tvTEstancia);
        tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        etApellidoPa = (EditText) v.findViewById(R.id.etApellidoPa);
        etApellidoMa = (EditText) v.findViewById(R.id.etApellidoMa);
        etNombre = (EditText) v.findViewById(R.id.etNombre);
        etNombreComp = (EditText) v.findViewById(R.id.etNombreComp);
        etTEstancia = (EditText) v.findViewById(R.id.etTEstancia);
        etTelefono = (EditText) v.findViewById(R.id.etTelefono);
        etNumIfe = (EditText) v.findViewById(R.id.etNumIfe);
        etNumTarjeton = (EditText) v.findViewById(R.id.etNumTarjeton);
        etMarca = (EditText) v.findViewById(R.id.etMarca);
        etModelo = (EditText) v.findViewById(R.id.etModelo);
        etPlacas = (EditText) v.findViewById(R.id.etPlacas);
        etEmail = (EditText) v.findViewById(R.id.etEmail);
        imvFoto = (ImageView) v.findViewById(R.id.imvFoto);
        imvAddFre = (ImageView) v.findViewById(R.id.imvAddFre);
        // The add-photo icon stays hidden until the loaded record turns out to have a photo.
        imvAddFre.setVisibility(View.INVISIBLE);

        btnAccionIn = (Button) v.findViewById(R.id.btnAccionIn);
        btnAccionIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the strings "Mobile" and "Wifi" count as online here and in the other
                // connectivity checks.
                String status = NetworkUtil.getConnectivityStatusString(getActivity());
                Log.d("IMVFOTO",String.valueOf(imvFoto.getDrawable()));
                Log.d("IMVNUBE",String.valueOf(getResources().getDrawable(R.drawable.nube)));
                // The save is refused when the shown drawable is the same object as the cloud
                // placeholder drawable returned by getResources here.
                if(imvFoto.getDrawable() == getResources().getDrawable(R.drawable.nube)){
                    Log.d("IMVEQUAL","FOTO EQUALS TO NUBE");
                    Toast.makeText(getActivity(),"Favor de agregar una imagen",Toast.LENGTH_LONG).show();
                }else {
                    if (status.equals("Mobile") || status.equals("Wifi")) {
                        // The form values are copied into fields on the UI thread, because
                        // DoFileUpload reads them later on its background thread.
                        apellido_pa = etApellidoPa.getText().toString();
                        apellido_ma = etApellidoMa.getText().toString();
                        nombreV = etNombre.getText().toString();
                        telefono = etTelefono.getText().toString();
                        ine = etNumIfe.getText().toString();
                        tarjeton = etNumTarjeton.getText().toString();
                        marca = etMarca.getText().toString();
                        modelo = etModelo.getText().toString();
                        placas = etPlacas.getText().toString();
                        // The four nested checks require marca, modelo, placas and tarjeton to be
                        // non-empty; failing at any level shows the same required-fields toast.
                        if (!etMarca.getText().toString().isEmpty()) {
                            if (!etModelo.getText().toString().isEmpty()) {
                                if (!etPlacas.getText().toString().isEmpty()) {
                                    if (!etNumTarjeton.getText().toString().isEmpty()) {

                                        // When vfImage is set, the bitmap is taken from what the
                                        // view currently draws, which covers both the Glide-loaded
                                        // server photo and a replacement shown by
                                        // onActivityResult.
                                        if (vfImage) {
                                            Log.d("VFIMAGE", "TRUE");
                                            imvFoto.buildDrawingCache();
                                            imvFoto.setDrawingCacheEnabled(true);
                                            // Measuring with UNSPECIFIED and laying out at the
                                            // measured size gives the view a size, so a drawing
                                            // cache can be built.
                                            imvFoto.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                            imvFoto.layout(0, 0, imvFoto.getMeasuredWidth(), imvFoto.getMeasuredHeight());
                                            imvFoto.buildDrawingCache(true);
                                            // The cache is copied into a new bitmap because
                                            // disabling the drawing cache on the next line
                                            // releases the cached one. There is no cache while the
                                            // photo has not loaded and the view has no size.
                                            mBitmap = imvFoto.getDrawingCache() == null ? null : Bitmap.createBitmap(imvFoto.getDrawingCache());
                                            imvFoto.setDrawingCacheEnabled(false);
                                            if (mBitmap != null) {
                                                saveFile(mBitmap, file);
                                            } else {
                                                Toast.makeText(getActivity(), "Favor de agregar una imagen", Toast.LENGTH_LONG).show();
                                            }

                                        } else {
                                            // In this branch mBitmap and file can come only from
                                            // onActivityResult, which sets both together.
                                            Log.d("VFIMAGE", "FALSE");
                                            if (imvFoto.getDrawable() != getResources().getDrawable(R.drawable.nube)) {
                                                if (tieneImage) {
                                                    imvFoto.buildDrawingCache();
                                                }
                                                // If no photo was picked, file is null and the
                                                // FileOutputStream in saveFile throws; its catch
                                                // shows the add-image toast instead of uploading.
                                                saveFile(mBitmap, file);
                                            } else {
                                                Toast.makeText(getActivity(), "Favor de agregar una imagen", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    } else {
                                        Toast.makeText(getActivity(), "Favor de agregar todos los datos (*)", Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(getActivity(), "Favor de agregar todos los datos (*)", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(getActivity(), "Favor de agregar todos los datos (*)", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), "Favor de agregar todos los datos (*)", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Both "codigo" and "id" are read from the arguments; getVisit prefers the code and falls
        // back to the id.
        sCodigo = getArguments().getString("codigo");
        sIdVisitante = getArguments().getString("id");
        Log.d("Codigo",sCodigo);
        // The lookup runs only when online; otherwise the form stays empty and a toast asks to
        // check the connection.
        String status = NetworkUtil.getConnectivityStatusString(getActivity());
        if (status.equals("Mobile") || status.equals("Wifi"))
        {
            new getVisit().execute();
        }else {
            Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
        }

        return v;
    }

    /**
     * Fetches the visitor record on a background thread and fills the form on the UI thread in
     * onPostExecute.
     */
    class getVisit extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();

                // A non-empty code wins; the id is sent only when the code is empty, and with both
                // empty no parameter is sent. A null argument throws here and is caught below, so
                // the task yields null.
                if (!sCodigo.isEmpty()) { params.put("codigo", sCodigo); }
                else if(!sIdVisitante.isEmpty()) { params.put("id", sIdVisitante); }
                // Any exception or a null response makes the task return null, and onPostExecute
                // then only dismisses the dialog.
                JSONObject json = jsonParser.makeHttpRequest(GET_VISI, "POST", params);
                if (json != null){
                    return json;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                try {
                    // Only success == 1 fills the form; any other value shows "Sin Resultados" and
                    // restarts the scanner.
                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        arrVisitante = json.getJSONArray("visitante");
                        String id="", res_apellido_pa ="", res_apellido_ma ="", res_torre="", num_depa="", nombre="", apellido_pa="", apellido_ma="", telefono="";
                        String tipo="", estancia="", compania="", email="", ine_ife="";

                        // Each pass overwrites the same locals, so with several entries the last
                        // one is shown; with an empty array every value stays "" and sIdVisitante
                        // becomes "".
                        for (int i = 0; i < arrVisitante.length(); i++) {

                            JSONObject c = arrVisitante.getJSONObject(i);
                            id = c.getString("id");
                            res_apellido_pa = c.getString("res_apellido_pa");
                            res_apellido_ma = c.getString("res_apellido_ma");
                            res_torre = c.getString("res_torre");
                            num_depa = c.getString("num_depa");
                            nombre = c.getString("nombre");
                            apellido_pa = c.getString("apellido_pa");
                            apellido_ma = c.getString("apellido_ma");
                            telefono = c.getString("telefono");
                            // A phone stored as "0" is shown as an empty field.
                            if (telefono.equals("0")) {
                                telefono = "";
                            }
                            tipo = c.getString("tipo");
                            estancia = c.getString("estancia");
                            compania = c.getString("compania");
                            ruta_imagen = c.getString("ruta_imagen");
                            email = c.getString("email");
                            ine_ife = c.getString("ine_ife");

                        }
                        // This id is what DoFileUpload sends, so saving updates the record
                        // returned here rather than the raw argument.
                        sIdVisitante = id;
                        tvFamilia.setText(res_apellido_pa+" "+res_apellido_ma);
                        tvDepa.setText("Torre: "+res_torre+" - Departamento: "+num_depa);
                        // All optional fields are hidden first and then shown per tipo, so a tipo
                        // other than "1", "2" or "3" leaves them hidden and the title unchanged.
                        etNombreComp.setVisibility(View.GONE);
                        etTEstancia.setVisibility(View.GONE);
                        tvNombreComp.setVisibility(View.GONE);
                        tvTEstancia.setVisibility(View.GONE);
                        tvEmail.setVisibility(View.GONE);
                        etEmail.setVisibility(View.GONE);
                        // tipo "1" shows the email; "3" shows company and stay, with the stay
                        // field read-only.
                        if (tipo.equals("1")) {
                            tvEmail.setVisibility(View.VISIBLE);
                            etEmail.setVisibility(View.VISIBLE);
                            etEmail.setText(email);
                            tvTituloTipo.setText("VISITA FRECUENTE");
                        }
                        else if (tipo.equals("2")) {
                            tvTituloTipo.setText("INVITADO");
                        }
                        else if (tipo.equals("3")) {
                            tvTituloTipo.setText("PROVEEDOR DE SERVICIO");
                            tvNombreComp.setVisibility(View.VISIBLE);
                            etNombreComp.setVisibility(View.VISIBLE);
                            etTEstancia.setVisibility(View.VISIBLE);
                            tvTEstancia.setVisibility(View.VISIBLE);
                            etTEstancia.setEnabled(false);
                            etNombreComp.setText(compania);
                            etTEstancia.setText(estancia);
                        }

                        etNombre.setText(nombre);
                        etApellidoPa.setText(apellido_pa);
                        etApellidoMa.setText(apellido_ma);
                        etTelefono.setText(telefono);
                        etNumIfe.setText(ine_ife);
                        // A stored photo is shown through Glide and enables both flags, so the
                        // save button later captures it from the view.
                        if (!ruta_imagen.isEmpty()) {
                            tieneImage = true;
                            Log.d("imgEscaneado","http://residencial.example/admin/AppConexion/imgsInvitados/" + ruta_imagen);
                            Glide.with(getActivity()).load("http://residencial.example/admin/AppConexion/imgsInvitados/" + ruta_imagen).into(imvFoto);

                            // Prepares the destination in the app files directory under
                            // androidlift with a random name; nextInt(10000) returning 42 gives
                            // escaneado42.jpg, and any value from 0 to 9999 is possible.
                            String root = getActivity().getFilesDir().toString();
                            File myDir = new File(root + "/androidlift");
                            myDir.mkdirs();
                            vfImage = true;
                            Random generator = new Random();
                            int n = 10000;
                            n = generator.nextInt(n);
                            fname = "escaneado"+n+".jpg";
                            imagepath = root + "/androidlift/" + fname;
                            file = new File(myDir, fname);
                            // upflag is set here and overwritten by the upload result in
                            // DoFileUpload.
                            upflag = true;
                            imvAddFre.setVisibility(View.VISIBLE);
                            // Tapping the photo opens a dialog showing the same server image at
                            // larger size.
                            imvFoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final Dialog sDialog = new Dialog(getActivity());
                                    sDialog.setContentView(R.layout.open_image);
                                    ImageView vPic = (ImageView) sDialog.findViewById(R.id.goProDialogImage);
                                    Glide.with(getActivity()).load("http://residencial.example/admin/AppConexion/imgsInvitados/" + ruta_imagen).into(vPic);
                                    sDialog.show();
                                }
                            });

                            // The add icon opens the picker with request code 333, which
                            // onActivityResult handles.
                            imvAddFre.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent chooseImageIntent = ImagePicker.getPickImageIntent(getActivity());
                                    startActivityForResult(chooseImageIntent, 333);
                                }
                            });
                        }else{
                            // Without a stored photo the placeholder is shown, and tapping it
                            // opens the picker instead of the viewer.
                            imvFoto.setImageResource(R.drawable.nube);
                            imvFoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent chooseImageIntent = ImagePicker.getPickImageIntent(getActivity());
                                    startActivityForResult(chooseImageIntent, 333);
                                }
                            });

                        }
                    } else {
                        // On a failed lookup the QR scanner is launched again with ScannQR as
                        // capture activity and rotation allowed.
                        Toast.makeText(getActivity(), "Sin Resultados", Toast.LENGTH_LONG).show();
                        IntentIntegrator integrator = new IntentIntegrator(getActivity());
                        integrator.setOrientationLocked(false);
                        integrator.setCaptureActivity(ScannQR.class);
                        integrator.initiateScan();
                    }
                }
                catch (Exception e) {
                    // A missing key in the JSON throws and lands here, leaving the form filled
                    // only up to the failing step.
                    e.printStackTrace();
                }
            }
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Set to true when a destination file is prepared, then replaced by the result of Send_Now;
     * DoFileUpload's onPostExecute reads it to choose success or error.
     */
    private Boolean upflag = false;
    private Uri selectedImage = null;
    /**
     * Holds either the picked bitmap or the copy taken from the view's drawing cache when saving.
     */
    Bitmap mBitmap;
    /**
     * imagepath is the absolute path of file and is what DoFileUpload opens; fname is the name
     * sent with the upload.
     */
    String imagepath = "", fname, apellido_pa, apellido_ma,nombreV,telefono,ine,tarjeton, marca, modelo, placas;
    File file;

    /**
     * Handles the picker result for request code 333; any other code, or a cancelled pick, is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d("RESULSET:  ", requestCode + "," + resultCode + "," + data);
            // Any result other than RESULT_CANCELED counts as accepted.
            boolean isAccepted = (resultCode != Activity.RESULT_CANCELED);
            if (isAccepted && requestCode == 333) {
                switch (requestCode) {
                    case 333:
                        // Without a data URI the bitmap is read from the "data" extra; otherwise
                        // it is decoded from the content URI through MediaStore.
                        if (data.getData() == null) {
                            mBitmap = (Bitmap) data.getExtras().get("data");
                        } else {
                            try {
                                mBitmap = MediaStore.Images.Media
                                        .getBitmap(getActivity()
                                                .getContentResolver(), data.getData());
                            } catch (IOException e) {
                                // On a decode failure mBitmap keeps whatever it held before, and
                                // that is what the view then shows.
                                e.printStackTrace();
                            }
                        }
                        imvFoto.setImageBitmap(mBitmap);
                        // Every pick builds a new random file name, so file and imagepath always
                        // point to the latest selection.
                        String root = getActivity().getFilesDir().toString();
                        File myDir = new File(root + "/androidlift");
                        myDir.mkdirs();
                        Random generator = new Random();
                        int n = 10000;
                        n = generator.nextInt(n);
                        fname = "escaneado"+n+".jpg";
                        imagepath = root + "/androidlift/" + fname;
                        file = new File(myDir, fname);
                        upflag = true;
                        break;
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

    /**
     * Returns a new bitmap rotated by angle degrees over the whole source, with filtering; a 90
     * degree turn of a 400x300 bitmap gives 300x400.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);

        return retVal;
    }

    /**
     * Queries external images sorted by _id descending and returns the orientation column of the
     * first row, or 0 when there are no rows.
     */
    private int getImageOrientation() {
        final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
        Cursor imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, "_id DESC");
        if (imageCursor.moveToFirst()) {
            int orientation = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)); System.out.println("orientation===" + orientation); imageCursor.close(); return orientation; } else { return 0; }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to destination and then starts the upload when
     * online. A null bitmap or file, or any write error, is caught and shown as the add-image
     * toast.
     */
    private void saveFile(Bitmap sourceUri, File destination) {
        try {
            // An existing file is deleted only when the record had no server photo;
            // FileOutputStream replaces the contents in either case.
            if (!tieneImage) {
                if (destination != null) {
                    if (destination.exists()) destination.delete();
                }
            }
            FileOutputStream out = new FileOutputStream(destination);
            sourceUri.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The JPEG is already on disk at this point; without a connection it is left there and
            // nothing is sent.
            String status = NetworkUtil.getConnectivityStatusString(getActivity());
            if (status.equals("Mobile") || status.equals("Wifi"))
            {
                new DoFileUpload().execute();
            }else {
                Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("IMVONSAVE","ON SAVE FILE");
            Toast.makeText(getActivity(),"Favor de agregar una imagen",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the saved JPEG together with the copied form values, then returns to the main screen
     * on success.
     */
    class DoFileUpload extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is created before the background work and dismissed in onPostExecute.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Guardando datos..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
        protected String doInBackground(String... args) {
            try {
                // imagepath and fname were built from the same root and name as file, so this
                // opens the JPEG just written by saveFile.
                FileInputStream fstrm = new FileInputStream(imagepath);
                // The request goes to saveVisitante.php with fname, the visitor id from the lookup
                // and the values copied when the button was tapped.
                HttpFileUpload hfu = new HttpFileUpload(getResources().getString(R.string.url_data)+"saveVisitante.php", "ftitle", "fdescription", fname,sIdVisitante,apellido_pa,apellido_ma,nombreV,telefono,ine,tarjeton, marca, modelo, placas);
                // If the file cannot be opened, upflag keeps the true set when the destination was
                // prepared.
                upflag = hfu.Send_Now(fstrm);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(String file_url) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // On success the activity and its task affinity stack are finished and
            // MainActivityVigi is started with where set to "inicio"; on failure the form stays
            // open.
            if (upflag) {
                Toast.makeText(getActivity(), "Visitante Guardado", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(),MainActivityVigi.class);
                intent.putExtra("where","inicio");
                getActivity().finish();
                getActivity().finishAffinity();
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "Error al guardar..", Toast.LENGTH_LONG).show();
            }
        }
    }

}
