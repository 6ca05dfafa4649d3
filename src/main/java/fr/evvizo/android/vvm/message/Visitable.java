/*
 * Double-dispatch hook that lets each parsed SMS type route itself to the handler method for its
 * kind.
 */
package fr.evvizo.android.vvm.message;

public interface Visitable {
    void accept(Visitor visitor);

    /**
     * Declares no methods, so each accept implementation casts the visitor to the concrete handler
     * it calls.
     */
    public interface Visitor {
    }
}
