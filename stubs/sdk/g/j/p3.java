// Stand-in for the unidentified SDK class g.j.p3 behind MainActivityCallback: only its
// nested callback interface s, whose members the app never names.
package g.j;

public class p3 {
    public interface s {
    }
}
