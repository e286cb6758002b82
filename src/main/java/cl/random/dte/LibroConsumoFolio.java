/*
 * A DocumentoConsumoFolios set under a ConsumoFolios root, built and signed by Sobre unchanged.
 */
package cl.random.dte;

public class LibroConsumoFolio extends Sobre {
    public LibroConsumoFolio(String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, java.util.Vector xml) {
        super("ConsumoFolios", "DocumentoConsumoFolios", rutemi, rutenvi, rutrecep, fresol, nresol, xml);
    }
}
