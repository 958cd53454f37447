/* Stand-in for the station framework's Context: call context passed through setters; unused here. */
package javax.baja.sys;

public interface Context {
  Context NULL = new Context() {};
}
