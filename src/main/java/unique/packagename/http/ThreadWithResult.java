/*
 * A Thread subclass holding a result setter for subclasses to call; the setter stays null until it
 * is set.
 */
package unique.packagename.http;

/**
 * A thread that hands its result to a setter when its work is done.
 */
public class ThreadWithResult extends Thread {

    protected IResultSetter setter;

    public void setResultSetter(IResultSetter setter) {
        this.setter = setter;
    }
}
