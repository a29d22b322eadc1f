// Stand-in for eu.codlab.simplepromise (see Promise): a then stage, from a result to the next one.
package eu.codlab.simplepromise.solve;

public interface PromiseExec<T, R> {
    void onCall(T result, Solver<R> solver);
}
