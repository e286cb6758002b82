/*
 * An EnvioLibro envelope under a LibroGuia root, assembled and signed by Sobre alone.
 */
package cl.random.dte;

public class LibroGuia extends Sobre {
    public LibroGuia(String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, java.util.Vector xml) {
        super("LibroGuia", "EnvioLibro", rutemi, rutenvi, rutrecep, fresol, nresol, xml);
    }
}
