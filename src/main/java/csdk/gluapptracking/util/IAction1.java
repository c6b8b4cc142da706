/*
 * A callback taking one typed argument and returning nothing, through apply.
 */
package csdk.gluapptracking.util;

public interface IAction1<T> {
    void apply(T t);
}
