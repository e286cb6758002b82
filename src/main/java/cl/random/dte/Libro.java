/*
 * An EnvioLibro envelope under a LibroCompraVenta root, built and signed entirely by Sobre.
 */
package cl.random.dte;

public class Libro extends Sobre {
    public Libro(String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, java.util.Vector xml) {
        super("LibroCompraVenta", "EnvioLibro", rutemi, rutenvi, rutrecep, fresol, nresol, xml);
    }
}
