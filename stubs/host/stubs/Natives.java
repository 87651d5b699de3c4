// Stand-in for the Cocos2d-x engine's native side (the game's C++/JavaScript is not here): the
// `native` methods of com.sylelor reach these Robolectric shadows (robolectric.properties lists
// them), which print each call and keep it for a test to read.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each shadow turns its call into a line such as GSPurchase.setProductInfo("a,b", 1), with strings
 * escaped by quote and other values, null included, written as String.valueOf gives them. Unlike
 * the real native methods, nothing reaches the engine, so the app gets no reply.
 */
public class Natives {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i] instanceof String ? quote((String) args[i]) : args[i]);
        }
        String line = call.append(')').toString();
        System.out.println("native " + line);
        calls.add(line);
    }

    /** A string as the calls show it: in double quotes, with backslash, quote and newline escaped. */
    public static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    @Implements(className = "com.sylelor.GSIronSource")
    public static class ShadowGSIronSource {
        @Implementation
        protected static void ironSourceCallback(int type, int errorCode) {
            record("GSIronSource.ironSourceCallback", type, errorCode);
        }
    }

    @Implements(className = "com.sylelor.GSFacebook")
    public static class ShadowGSFacebook {
        @Implementation
        protected static void nativeLoginResult(String tokenOrError, String permissions, int status) {
            record("GSFacebook.nativeLoginResult", tokenOrError, permissions, status);
        }
    }

    @Implements(className = "com.sylelor.GSPurchase")
    public static class ShadowGSPurchase {
        @Implementation
        protected static void setProductInfo(String identifiers, int mark) {
            record("GSPurchase.setProductInfo", identifiers, mark);
        }

        @Implementation
        protected static void setPurchaseDone(String receipt, String identifier, String error) {
            record("GSPurchase.setPurchaseDone", receipt, identifier, error);
        }

        @Implementation
        protected static void setOldPurchaseTransaction(String receipts, String identifier) {
            record("GSPurchase.setOldPurchaseTransaction", receipts, identifier);
        }
    }

    @Implements(className = "com.sylelor.GSPickers")
    public static class ShadowGSPickers {
        @Implementation
        protected static void nativeImageCallback(int callbackType, String base64) {
            record("GSPickers.nativeImageCallback", callbackType, base64);
        }
    }

    @Implements(className = "com.sylelor.GSDeviceInfo")
    public static class ShadowGSDeviceInfo {
        @Implementation
        protected static void alertDidDismiss(int alertID, int result) {
            record("GSDeviceInfo.alertDidDismiss", alertID, result);
        }

        @Implementation
        protected static void clearNotifyID() {
            record("GSDeviceInfo.clearNotifyID");
        }
    }
}
