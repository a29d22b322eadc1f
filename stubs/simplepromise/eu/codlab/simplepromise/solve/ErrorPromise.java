// Stand-in for eu.codlab.simplepromise (see Promise): receives a rejection.
package eu.codlab.simplepromise.solve;

public interface ErrorPromise {
    void onError(Throwable error);
}
