/*
 * Callback that takes a Boolean result, which as an object may also be null.
 */
package unique.packagename.http;

/**
 * Receives the result of a {@link ThreadWithResult}.
 */
public interface IResultSetter {
    void setResult(Boolean result);
}
