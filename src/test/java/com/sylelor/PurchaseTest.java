/*
 * Drives the in-app purchase bridge through the store and the payment web page, calling GSPurchase
 * members reflectively through Host and checking each callback to the game as the text recorded in
 * Natives.calls. The BillingClient used here lets each test add products, make the next purchase
 * succeed, hold or drop purchases and disconnect the service. A loopback HTTP server started
 * before every test records the request URIs the payment page is redirected to, so the web flow
 * needs no outside network. Each test calls init before touching the store (except the page-only
 * test), acts, then calls Host.settle before asserting.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.android.allchess.AppActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import stubs.Natives;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * One product description used as the store's catalogue entry; the expected product info is
     * built by parsing this same string, so the bridge is expected to hand the product JSON back
     * unchanged.
     */
    private static final String GEM = "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$0.99\"}";
    /**
     * Synchronized because the server handler thread appends while the test thread polls the list
     * inside Host.waitFor conditions.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 sends status 200 with no response body, so a redirect target loads as
            // an empty page.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        activity = Host.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void init() {
        Host.call(GSPurchase.class, "init", new Class<?>[0]);
        Host.settle();
    }

    /**
     * The payload is always "payload1"; the assertions check only the product id and the reported
     * error text.
     */
    private static void purchase(String sku) {
        Host.call(GSPurchase.class, "purchase", new Class<?>[] {String.class, String.class}, sku, "payload1");
    }

    @Test
    public void productsAreFetchedFromTheStore() throws Exception {
        init();
        // The first fetch runs before any product exists and is expected to answer "[]" with tag
        // 2; the second asks for one known and one unknown id and only the known product comes
        // back, with tag 3, so the int tag is echoed unchanged.
        Host.call(GSPurchase.class, "fetchProductInfo", new Class<?>[] {Object.class, int.class}, new String[] {"gem_100"}, 2);
        Host.settle();
        BillingClient.addProduct(GEM);
        Host.call(GSPurchase.class, "fetchProductInfo", new Class<?>[] {Object.class, int.class}, new String[] {"gem_100", "gem_x"}, 3);
        Host.settle();
        assertEquals("[GSPurchase.setProductInfo(\"[]\", 2), GSPurchase.setProductInfo("
                + Natives.quote(new JSONArray().put(new org.json.JSONObject(GEM)).toString()) + ", 3)]", Natives.calls.toString());
    }

    @Test
    public void unpaidOrUnknownPurchasesReportTheirError() throws Exception {
        init();
        BillingClient.addProduct(GEM);
        purchase("gem_100");
        // The purchasing flag is already set when purchase returns and is cleared only once the
        // store's answer has been handled during settle.
        assertTrue(GSPurchase.getIabHelper().getIsPurchasing());
        Host.settle();
        assertFalse(GSPurchase.getIabHelper().getIsPurchasing());
        purchase("gem_x");
        Host.settle();
        // Without payNextPurchase the store answers the known item as cancelled; the unknown id
        // reports not available; both carry an empty receipt.
        assertEquals("[GSPurchase.setPurchaseDone(\"\", \"gem_100\", \"The purchase was cancelled.\"), "
                + "GSPurchase.setPurchaseDone(\"\", \"gem_x\", \"This item is not available for purchase.\")]", Natives.calls.toString());
    }

    @Test
    public void aPaidPurchaseIsReportedHeldAndConsumed() throws Exception {
        init();
        BillingClient.addProduct(GEM);
        BillingClient.payNextPurchase();
        purchase("gem_100");
        Host.settle();
        Purchase paid = BillingClient.heldPurchases().get(0);
        // The receipt sent to the game is a JSON array of two one-element arrays: the purchase's
        // original JSON, then its signature.
        String receipt = new JSONArray().put(new JSONArray().put(paid.getOriginalJson())).put(new JSONArray().put(paid.getSignature())).toString();
        assertEquals("GSPurchase.setPurchaseDone(" + Natives.quote(receipt) + ", \"gem_100\", \"\")", Natives.calls.get(0));
        // The first purchase stays held because nothing consumed it, so buying the same item again
        // reports the unfinished-purchase error.
        purchase("gem_100");
        Host.settle();
        assertTrue(Natives.calls.get(1).endsWith("\"A purchase of this item is not finished yet.\")"));

        // Clearing first puts the resume report at index 0.
        Natives.calls.clear();
        GSPurchaseLayout.getInstance().onResume();
        Host.settle();
        assertEquals("GSPurchase.setOldPurchaseTransaction(" + Natives.quote(receipt) + ", \"gem_100\")", Natives.calls.get(0));
        // Passing true is expected to consume the held purchase, emptying both the store's held
        // list and the helper's own list.
        Host.call(GSPurchase.class, "finishTransaction", new Class<?>[] {String.class, boolean.class}, "gem_100", true);
        Host.settle();
        assertTrue(BillingClient.heldPurchases().isEmpty());
        assertTrue(GSPurchase.getIabHelper().getGodGamePurchaseList().isEmpty());
    }

    @Test
    public void heldPurchasesGoToTheGameAtInit() throws Exception {
        init();
        // Nothing is held at the first init, so no old transaction is reported.
        assertTrue(Natives.calls.isEmpty());
        Purchase held = BillingClient.holdPurchase("gem_100", null);
        init();
        // A purchase held before a later init is reported with the same two-array receipt shape
        // used for new purchases.
        assertEquals("GSPurchase.setOldPurchaseTransaction(" + Natives.quote("[[" + org.json.JSONObject.quote(held.getOriginalJson())
                + "],[" + org.json.JSONObject.quote(held.getSignature()) + "]]") + ", \"gem_100\")", Natives.calls.get(0));
    }

    @Test
    public void aDisconnectedServiceOffersToAddAnAccount() {
        init();
        BillingClient.disconnectService();
        purchase("gem_100");
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the dialog's positive button is expected to open the system add-account screen,
        // and the game gets a single-space error string.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("GSPurchase.setPurchaseDone(\"\", \"gem_100\", \" \")", Natives.calls.get(0));
    }

    private WebView page() {
        try {
            // The page view is read from the private mWebView field; reflective failures become
            // unchecked so callers need no throws clause.
            java.lang.reflect.Field field = GSPurchaseLayout.class.getDeclaredField("mWebView");
            field.setAccessible(true);
            return (WebView) field.get(GSPurchaseLayout.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pageSays(String json) {
        Host.pageSays(page(), json);
    }

    private void pay(String productId) throws Exception {
        pageSays("{\"cmd\":\"android_payment\",\"productId\":\"" + productId + "\",\"payload\":\"orderGhttp://verify.example/v\",\"ret_url\":\""
                + url("/ok") + "\",\"fail_url\":\"" + url("/fail?") + "\"}");
    }

    @Test
    public void thePaymentPagePaysThroughTheStore() throws Exception {
        init();
        GSPurchaseLayout.showWebView(url("/pay"), 0, 0, 0, 0);
        Host.settle();
        assertTrue(GSPurchaseLayout.getInstance().getIsVisible());
        // The expected payment bit after showing the page is asserted as given.
        assertEquals(9, GSPurchaseLayout.getPaymentBit_());
        pay("gem_x");
        // The redirect reaches the server on its own thread, so the test polls rather than
        // settling.
        Host.waitFor(() -> requests.size() == 1);
        // Only the prefix is checked, so the rnd value is left free; the message is form-encoded
        // with '+' for spaces, the same text is shown in a dialog, and the page loads exactly the
        // redirect URL.
        assertTrue(requests.get(0).startsWith("/fail?success=0&msg=This+item+is+not+available+for+purchase.&rnd="));
        assertEquals("This item is not available for purchase.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(url(requests.get(0)), shadowOf(page()).getLastLoadedUrl());

        BillingClient.addProduct(GEM);
        BillingClient.payNextPurchase();
        pay("gem_100");
        Host.waitFor(() -> requests.size() == 2);
        Purchase paid = BillingClient.heldPurchases().get(0);
        // The success redirect carries the URL-encoded original JSON and signature, then rnd, and
        // ends with the purchase token.
        String expected = "/ok?http://verify.example/v?signedData=" + java.net.URLEncoder.encode(paid.getOriginalJson())
                + "&signature=" + java.net.URLEncoder.encode(paid.getSignature()) + "&rnd=";
        assertTrue(requests.get(1), requests.get(1).startsWith(expected));
        assertTrue(requests.get(1).endsWith("&token=" + paid.getPurchaseToken()));
        assertEquals(url(requests.get(1)), shadowOf(page()).getLastLoadedUrl());

        // A consume_purchase command from the page is expected to consume the held purchase
        // without the game calling finishTransaction.
        pageSays("{\"cmd\":\"consume_purchase\",\"productId\":\"gem_100\"}");
        assertTrue(BillingClient.heldPurchases().isEmpty());
    }

    @Test
    public void thePageFinishesTheBillAndOpensPopups() throws Exception {
        // This test skips init; the page commands checked here dispatch JavaScript events and
        // dialogs without the store.
        GSPurchaseLayout.showWebView(url("/pay"), 0, 0, 0, 0);
        Host.settle();
        pageSays("{\"cmd\":\"set_gmoney\",\"gmoney\":\"120\"}");
        pageSays("{\"cmd\":\"finish_bill\",\"success\":1,\"send_back\":\"a'b\"}");
        pageSays("{\"cmd\":\"finish_bill\",\"success\":0,\"reason\":\"Declined\"}");
        // The send_back text is wrapped in brackets with its single quote escaped as \' inside the
        // single-quoted event argument; a successful bill fires purchase success then removal, a
        // failed one fires only removal.
        assertEquals("[GS.dispatchCustomEvent('NotifyJavaUpdateMoney', '120');, GS.dispatchCustomEvent('NotifySendSocket', 'finish_bill [a\\'b]');, "
                + "GS.dispatchCustomEvent('NotifyPurchaseSuccess');, GS.dispatchCustomEvent('NotifyRemovePurchaseWebView');, "
                + "GS.dispatchCustomEvent('NotifyRemovePurchaseWebView');]", Cocos2dxJavascriptJavaBridge.evaluated.toString());
        assertEquals("Declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        android.os.Message message = new android.os.Handler(android.os.Looper.getMainLooper()).obtainMessage();
        // A popup request is answered through a WebViewTransport carried in the message; the
        // layout is expected to gain a second child, and the back key on the main page removes it
        // again.
        message.obj = page().new WebViewTransport();
        shadowOf(page()).getWebChromeClient().onCreateWindow(page(), false, true, message);
        assertEquals(2, GSPurchaseLayout.getInstance().getChildCount());
        page().onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, GSPurchaseLayout.getInstance().getChildCount());

        shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 30);
        // Progress below 100 shows the loading dialog and 100 dismisses it.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 100);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
