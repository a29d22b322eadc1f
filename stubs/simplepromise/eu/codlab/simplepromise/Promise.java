// Stand-in for eu.codlab.simplepromise, which no registry serves: a small promise with only what
// the project calls. Written from its callers; results may arrive on any thread.
package eu.codlab.simplepromise;

import java.util.ArrayList;
import java.util.List;

import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

public class Promise<T> {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean settled;
    private T value;
    private Throwable error;

    /**
     * Runs the solver at once; the promise settles when it resolves or rejects.
     */
    public Promise(PromiseSolver<T> solver) {
        try {
            solver.onCall(new Solver<T>() {
                @Override
                public void resolve(T result) {
                    settle(result, null);
                }

                @Override
                public void resolve(Promise<T> promise) {
                    promise.whenSettled(() -> settle(promise.value, promise.error));
                }

                @Override
                public void reject(Throwable throwable) {
                    settle(null, throwable);
                }
            });
        } catch (Throwable throwable) {
            settle(null, throwable);
        }
    }

    /**
     * Gives the result to exec once this promise resolves; a rejection skips exec and passes on.
     */
    public <R> Promise<R> then(PromiseExec<T, R> exec) {
        return new Promise<>(solver -> whenSettled(() -> {
            if (null != error) {
                solver.reject(error);
                return;
            }
            try {
                exec.onCall(value, solver);
            } catch (Throwable throwable) {
                solver.reject(throwable);
            }
        }));
    }

    public void error(ErrorPromise handler) {
        whenSettled(() -> {
            if (null != error) {
                handler.onError(error);
            }
        });
    }

    private void settle(T result, Throwable throwable) {
        List<Runnable> pending;
        synchronized (this) {
            if (settled) {
                return;
            }
            settled = true;
            value = result;
            error = throwable;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : pending) {
            listener.run();
        }
    }

    private void whenSettled(Runnable listener) {
        synchronized (this) {
            if (!settled) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }
}
