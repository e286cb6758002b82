/*
 * A SetDTE envelope under an EnvioBOLETA root, with all assembly and signing done by Sobre.
 */
package cl.random.dte;

public class SetBoleta extends Sobre {
    public SetBoleta(String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, java.util.Vector xml) {
        super("EnvioBOLETA", "SetDTE", rutemi, rutenvi, rutrecep, fresol, nresol, xml);
    }
}
