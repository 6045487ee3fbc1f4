/*
 * Callback that consumes one input object and returns nothing.
 */
package brarenor.concurrent.workers;

public interface WorkerFunction {

  void apply(Object input);
}
