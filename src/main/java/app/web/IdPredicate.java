/*
 * Matches ApiKey instances whose id equals the given id; other types throw ClassCastException.
 */
package app.web;

public final class IdPredicate
        implements java.util.function.Predicate {

    public IdPredicate(String id) {
        this.id=id; }

    public final String id;

        @Override public final boolean test(Object o) {
            return ((ApiKey) o).id.equals(id);
        }
}
