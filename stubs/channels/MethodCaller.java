// Stand-in for Flutter's method channel, with the Flutter side played by its caller: call() is a
// call from the Flutter side, handed to the native handler; invokeMethod() is a native call to the
// Flutter side, which here only keeps what it received (sentToFlutter) so a caller can see it.
package channels;

import java.util.ArrayList;
import java.util.List;

import callbacks.ResultCallback;

public final class MethodCaller {

    /** What the native side does with a call from the Flutter side. */
    public interface CallHandler {
        void onMethodCall(String method, Object arguments, ResultCallback result);
    }

    public CallHandler handler;
    /** Calls the Flutter side received, in order, each as {method, arguments}. */
    public final List<Object[]> sentToFlutter = new ArrayList<>();

    public void setMethodCallHandler(CallHandler handler) {
        this.handler = handler;
    }

    /** A call from the Flutter side; its answer comes through {@code result}. */
    public void call(String method, Object arguments, ResultCallback result) {
        handler.onMethodCall(method, arguments, result);
    }

    /** A call to the Flutter side. */
    public void invokeMethod(String method, Object arguments, ResultCallback callback) {
        sentToFlutter.add(new Object[]{method, arguments});
    }

}
