/* Stand-in for the station framework's BValue: anything that can sit in a property slot. */
package javax.baja.sys;

public abstract class BValue extends BObject {
}
