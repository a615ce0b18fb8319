/*
 * Extends ZXing's CaptureActivity with its own layout and adds a button that opens
 * FragDialogEscribir for typing the code by hand.
 */
package nordarex.com;

import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The guard's QR scanner; its button lets the guard type the code instead (FragDialogEscribir).
 */
public class ScannQR extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scan);
        findViewById(R.id.btnEscribirCodigo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FragDialogEscribir().show(getFragmentManager(), "");
            }
        });
        // CaptureActivity drives decoding through the view returned here, so it must be the
        // scanner in activity_scan.
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }
}
