/*
 * Encodes a TED string as a PDF417 symbol with ZXing, holds it as PNG bytes, and gives them out as
 * Base64 text.
 */
package cl.random.dte.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.pdf417.PDF417Writer;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class Barcode {

    ByteArrayOutputStream png = new ByteArrayOutputStream();

    public Barcode(String ted) throws Exception {
        MatrixToImageWriter.writeToStream(new PDF417Writer().encode(ted, BarcodeFormat.PDF_417, 0, 0), "png", png);
    }

    /**
     * Base64 of PNG data begins with iVBOR, which the tests check.
     */
    public String toString() { return Base64.getEncoder().encodeToString(png.toByteArray()); }
}
