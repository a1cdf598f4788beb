// Stand-in for Flutter's BinaryMessenger, with no byte codec: it joins channel names to their handlers, and
// send and received are the Dart side's part.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The calls the Android side made with invokeMethod, by channel name. */
    public final Map<String, List<MethodCall>> received = new HashMap<>();

    /** Sends a call on a channel as the Dart side does and returns the handler's reply. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler is called at once, with no encoding, and a reply given later is missed.
            // Flutter instead passes encoded bytes and gets the reply back through a callback.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What a handler answered: "success" with a value, "error" with a code and message, "notImplemented", or null. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }
}
