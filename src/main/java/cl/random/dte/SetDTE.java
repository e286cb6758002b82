/*
 * A SetDTE envelope under an EnvioDTE root; Sobre builds and signs it.
 */
package cl.random.dte;

public class SetDTE extends Sobre {
    public SetDTE(String rutemi, String rutenvi, String rutrecep, String fresol, String nresol, java.util.Vector xml) {
        super("EnvioDTE", "SetDTE", rutemi, rutenvi, rutrecep, fresol, nresol, xml);
    }
}
