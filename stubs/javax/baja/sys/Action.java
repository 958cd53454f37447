/* Stand-in for the station framework's Action slot; invoking it runs the component's do<Name> method. */
package javax.baja.sys;

public final class Action extends Slot {
  final BValue parameterDefault;
  Action(BValue parameterDefault) { this.parameterDefault = parameterDefault; }
}
