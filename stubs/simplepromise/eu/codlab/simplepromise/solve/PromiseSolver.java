// Stand-in for eu.codlab.simplepromise (see Promise): the work that settles a new promise.
package eu.codlab.simplepromise.solve;

public interface PromiseSolver<T> {
    void onCall(Solver<T> solver);
}
