/*
 * An EnvioLibro envelope under a LibroBoleta root; Sobre does all building and signing.
 */
package cl.random.dte;

public class LibroBoleta extends Sobre {
    public LibroBoleta(String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, java.util.Vector xml) {
        super("LibroBoleta", "EnvioLibro", rutemi, rutenvi, rutrecep, fresol, nresol, xml);
    }
}
