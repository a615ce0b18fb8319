/*
 * Registers a new visitor for a resident from a guard's device by uploading the form fields
 * together with a camera photo. Tapping the image opens the camera. onActivityResult keeps the
 * returned bitmap and picks a random file name under the app's files directory. The register
 * button checks connectivity and the required fields and copies every field into instance strings.
 * saveFile then writes the bitmap as a JPEG to that file and starts DoFileUpload, which streams
 * the file with those strings through UploadFileNewVisi. On success the task's activities are
 * finished and MainActivityVigi is started.
 */
package nordarex.com;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

public class FragNewVisVig extends Fragment {

    View v;
    ImageView imgFoto;
    Bitmap mBitMap, mBitmap;


    EditText etApellidoPa, etApellidoMa, etNombre, etTel, etEmail, etVehiculo, etModelo, etPlacas, etCompaniaSer, etINEIfe, etTarjeton;
    Spinner spTipoVi;
    LinearLayout llNameCom;
    String apellido_ma, apellido_pa, nombreV, telefono, email, marca, modelo, placas, tipoVi, provSer, ine, sTarjeton;
    Button btnRegistro;
    private static final int PICK_IMAGE_ID = 333;
    public static final String UPLOAD_KEY = "ftitle";
    public static final String UPLOAD_ID_FRE = "id_freceunte";
    private String UrlSubirImg;
    Bitmap bImagenFrecuente;
    private ProgressDialog pDialog;
    /**
     * Set true when a photo is captured, then replaced by the upload result, which onPostExecute
     * reads to pick the message.
     */
    private Boolean upflag = false;
    /**
     * Stays null until a photo is returned, and registering requires it to be non-null.
     */
    File file;
    String fname, idResidencial, idResidente;
    private Bitmap bitmap, bitmapRotate;
    private Uri selectedImage = null;
    /**
     * The absolute path of the same file; DoFileUpload reopens it by this path.
     */
    String imagepath = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_new_visi_vigi, container, false);

        UrlSubirImg = getResources().getString(R.string.url_data)+"saveNewVisiVigi.php";

        etApellidoPa = (EditText)v.findViewById(R.id.etApellidoPa);
        etApellidoMa = (EditText)v.findViewById(R.id.etApellidoMa);
        etNombre = (EditText)v.findViewById(R.id.etNombre);
        etTel = (EditText)v.findViewById(R.id.etTel);
        etEmail = (EditText)v.findViewById(R.id.etEmail);
        etVehiculo = (EditText)v.findViewById(R.id.etVehiculo);
        etModelo = (EditText)v.findViewById(R.id.etModelo);
        etPlacas = (EditText)v.findViewById(R.id.etPlacas);
        etCompaniaSer = (EditText)v.findViewById(R.id.etCompaniaSer);
        etINEIfe = (EditText)v.findViewById(R.id.etINEIfe);
        etTarjeton = (EditText)v.findViewById(R.id.etTarjeton);
        imgFoto = (ImageView)v.findViewById(R.id.imgFoto);
        imgFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, 0);
            }
        });
        // A precondition is that the fragment is created with an arguments bundle; getArguments()
        // returning null would throw here.
        idResidente = getArguments().getString("idResidente");
        Log.d("Some", "****"+idResidente);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        idResidencial = pref.getString("id_Residencial", null);
        btnRegistro = (Button)v.findViewById(R.id.btnRegistro);
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = NetworkUtil.getConnectivityStatusString(getActivity());
                // Phone, email, company and ID fields may stay empty. Paternal and maternal
                // surname, name, vehicle, model, plates and tarjeton must be filled, and a photo
                // must have been taken.
                if (status.equals("Mobile") || status.equals("Wifi")) {
                    // a photo must have been taken before registering
                    if (!etApellidoPa.getText().toString().isEmpty() && !etApellidoMa.getText().toString().isEmpty()&& !etNombre.getText().toString().isEmpty()&& bitmap != null && file != null &&
                            !etVehiculo.getText().toString().isEmpty() && !etModelo.getText().toString().isEmpty() && !etPlacas.getText().toString().isEmpty()&& !etTarjeton.getText().toString().isEmpty()) {
                        apellido_pa = etApellidoPa.getText().toString();
                        apellido_ma = etApellidoMa.getText().toString();
                        nombreV = etNombre.getText().toString();
                        telefono = etTel.getText().toString();
                        email = etEmail.getText().toString();
                        marca = etVehiculo.getText().toString();
                        modelo = etModelo.getText().toString();
                        placas = etPlacas.getText().toString();
                        // spTipoVi is assigned further down in onCreateView; it is already set by
                        // the time a click can reach this line.
                        tipoVi = spTipoVi.getSelectedItem().toString();
                        provSer = etCompaniaSer.getText().toString();
                        ine = etINEIfe.getText().toString();
                        sTarjeton = etTarjeton.getText().toString();
                        bImagenFrecuente = ((BitmapDrawable)imgFoto.getDrawable()).getBitmap();
                        Log.d("tipoVis", spTipoVi.getSelectedItem().toString());

                        // saveFile both writes the JPEG and starts the upload, and it checks
                        // connectivity again before doing so.
                        saveFile(bitmap, file);


                    } else
                        Toast.makeText(getActivity(), "Favor de completar todos los campos(*)", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();
                }
            }
        });
        spTipoVi = (Spinner)v.findViewById(R.id.spTipoVi);
        llNameCom = (LinearLayout)v.findViewById(R.id.llNameCom);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.tipo_ser, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTipoVi.setAdapter(adapter);

        spTipoVi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // The company-name row is visible only for "Proveedor de servicios" and hidden for
                // every other type.
                if (spTipoVi.getSelectedItem().toString().equals("Proveedor de servicios")){
                    llNameCom.setVisibility(View.VISIBLE);
                }else llNameCom.setVisibility(View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {



            }

        });

        return v;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try{

            // Request code 0 matches the one passed to startActivityForResult in the image click
            // listener.
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        selectedImage = data.getData();
                        // When the result carries a "data" extra, that bitmap is used; otherwise
                        // the image is loaded from the Uri the camera returned.
                        bitmap = data.getExtras().get("data") == null
                                ? MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage)
                                : (Bitmap)data.getExtras().get("data");

                        imgFoto.setImageBitmap(bitmap);

                        String root =getActivity().getFilesDir().toString();
                        File myDir = new File(root + "/androidlift");
                        myDir.mkdirs();
                        // nextInt(10000) gives 0 to 9999. Example: 42 gives "escaneado42.jpg". A
                        // repeated name reuses the old path, and saveFile deletes the old file
                        // first.
                        Random generator = new Random();
                        int n = 10000;
                        n = generator.nextInt(n);
                        fname = "escaneado"+n+".jpg";

                        imagepath= root + "/androidlift/"+fname;
                        file = new File(myDir, fname);
                        upflag = true;
                    }
                }
            }

        }catch(Exception e)
        {
            // Any failure, such as a result with no extras, is only printed; bitmap, file and
            // imagepath keep their previous values.
            e.printStackTrace();
        }

    }

    /**
     * Builds a new bitmap through a rotation matrix with filtering. For 90 or 270 degrees the
     * result's width and height are swapped relative to src.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        return bmp;
    }

    /**
     * Queries external images newest _ID first and returns the orientation column of the first
     * row, or 0 when there are no images.
     */
    private int getImageOrientation(){
        final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
        final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                null, null, imageOrderBy);

        if(cursor.moveToFirst()){
            int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            System.out.println("orientation==="+orientation);
            cursor.close();
            return orientation;
        }else{
            return 0;
        }
    }

    /**
     * JPEG at quality 100, then Base64.DEFAULT, which also inserts line breaks into the encoded
     * text.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * An existing file is deleted so the JPEG, compressed at quality 60, is written fresh. This
     * runs on the UI thread before the upload is started.
     */
    private void saveFile(Bitmap sourceUri, File destination)
    {
        if (destination.exists()) destination.delete();
        try {
            FileOutputStream out = new FileOutputStream(destination);
            sourceUri.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
            String status = NetworkUtil.getConnectivityStatusString(getActivity());
            if (status.equals("Mobile")||status.equals("Wifi")) {
                new DoFileUpload().execute();
            }else Toast.makeText(getActivity(), "Favor de checar conexión a Internet", Toast.LENGTH_LONG).show();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    class DoFileUpload extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                // Reads the file saveFile just wrote, found again through imagepath.
                FileInputStream fstrm = new FileInputStream(imagepath);
                // Posts to the same endpoint as UrlSubirImg. The arguments are positional, so
                // their order must match the UploadFileNewVisi constructor.
                UploadFileNewVisi hfu = new UploadFileNewVisi(getResources().getString(R.string.url_data)+"saveNewVisiVigi.php", UPLOAD_KEY,
                        "fdescription", fname, idResidente, apellido_pa, apellido_ma, nombreV, telefono,marca, modelo, placas,
                        tipoVi, provSer, email, idResidencial, ine, sTarjeton);
                // The boolean from Send_Now overwrites upflag and decides which toast appears.
                upflag = hfu.Send_Now(fstrm);

            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if(upflag){

                Toast.makeText(getActivity(), "Visitante Guardado", Toast.LENGTH_LONG).show();
                Intent o = new Intent(getActivity(), MainActivityVigi.class);
                o.putExtra("where", "inicio");
                // Finishing this activity and its affinity clears the task, so Back after
                // "Visitante Guardado" cannot return to the form; MainActivityVigi then opens with
                // "where" set to "inicio".
                getActivity().finish();
                getActivity().finishAffinity();
                startActivity(o);

            }else{
                Toast.makeText(getActivity(), "Error al guardar..", Toast.LENGTH_LONG).show();
            }
        }


    }


}
