// Stand-in for Flutter's reply to a method call: the answer goes back to the calling side.
package callbacks;

public interface ResultCallback {

    void reply(Object result);

}
