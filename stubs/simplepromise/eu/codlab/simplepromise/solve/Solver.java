// Stand-in for eu.codlab.simplepromise (see Promise): settles a promise with a value, with the
// outcome of another promise, or with an error.
package eu.codlab.simplepromise.solve;

import eu.codlab.simplepromise.Promise;

public interface Solver<T> {
    void resolve(T result);

    void resolve(Promise<T> promise);

    void reject(Throwable throwable);
}
