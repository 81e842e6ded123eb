/*
 * Builds one measurement event for the "MeasurementEvent" endpoint and sends it. The private
 * constructor puts the event ID into the URL query and every event field into a URL-encoded body.
 * The two static senders first check ApiRequestMode, then wrap the request in an
 * OmotenashiApiWaitTask that waits on CONVERSION, and hand it to doSend. The overridden callbacks
 * reduce the transport outcome to a single boolean for the optional EventApiListener.
 */
package jp.zenvanex.omotenashi;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

class EventApiRequest extends AbstractApiRequest {
    static final String ENDPOINT = "MeasurementEvent";
    private static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";
    private static final String EVENT_PARAM_ACTION = "ACTION";
    private static final String EVENT_PARAM_LABEL = "LABEL";
    private static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";
    private static final String EVENT_PARAM_SKU = "SKU";
    private static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
    private static final String EVENT_PARAM_PRICE = "PRICE";
    private static final String EVENT_PARAM_QUANTITY = "QUANTITY";
    private static final String EVENT_PARAM_CURRENCY = "CURRENCY";
    private static final String EVENT_PARAM_IS_SANDBOX = "IS_SANDBOX";

    /**
     * Built once in the constructor; getUrl returns this same object on every call.
     */
    private final ApiRequestUrl mRequestUri;
    private final UrlEncodedApiRequestBody mRequestBody;
    private final EventApiListener mListener;

    private EventApiRequest(int eventId, String action, String label, String orderId, String sku,
                            String itemName, double price, int quantity, String currency, boolean isSandbox,
                            EventApiListener listener) {
        mRequestUri = new OmotenashiApiRequestUrl(ENDPOINT);
        mRequestUri.addQueryParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId));

        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        // The event ID goes into the body here as well as into the query string above. Nullable
        // string fields get a three-argument addParam with "" as the third value.
        builder.addParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId), "");
        builder.addParam(EVENT_PARAM_ACTION, action, "");
        builder.addParam(EVENT_PARAM_LABEL, label, "");
        builder.addParam(EVENT_PARAM_ORDER_ID, orderId, "");
        builder.addParam(EVENT_PARAM_SKU, sku, "");
        builder.addParam(EVENT_PARAM_ITEM_NAME, itemName, "");
        // Price and quantity use the two-argument form because String.valueOf on a primitive never
        // yields null. A price of 0 is sent as "0.0", and 10000000.0 is sent as "1.0E7".
        builder.addParam(EVENT_PARAM_PRICE, String.valueOf(price));
        builder.addParam(EVENT_PARAM_QUANTITY, String.valueOf(quantity));
        // Currency is the only string field whose third argument is "JPY" instead of "".
        builder.addParam(EVENT_PARAM_CURRENCY, currency, "JPY");

        // The IS_SANDBOX field is present only when isSandbox is true; nothing is sent for false.
        if (isSandbox) {
            builder.addParam(EVENT_PARAM_IS_SANDBOX, "1", "1");
        }

        mRequestBody = builder.build();
        mListener = listener;
    }

    /**
     * Builds a request without a listener, skipping the mode check and any sending.
     */
    public static EventApiRequest getInstanceForTest(int eventId, String action, String label,
                                                     String orderId, String sku, String itemName, double price,
                                                     int quantity, String currency, boolean isSandbox) {

        return new EventApiRequest(eventId, action, label, orderId, sku, itemName, price,
            quantity, currency, isSandbox, null);
    }

    /**
     * Sends the event using ReadTimeout.NORMAL. If API mode is disabled it returns early, and the
     * listener is never called.
     */
    public static void sendEvent(int eventId, String action, String label, String orderId, String sku,
                                 String itemName, double price, int quantity, String currency, boolean isSandbox,
                                 EventApiListener listener) {

        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }

        EventApiRequest request = new EventApiRequest(eventId, action, label, orderId, sku, itemName,
                price, quantity, currency, isSandbox, listener);

        OmotenashiApiWaitTask task = new OmotenashiApiWaitTask(request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION), true, ReadTimeout.NORMAL);

        request.doSend(task, false);
    }

    /**
     * Identical to sendEvent except that the task uses ReadTimeout.LONG.
     */
    public static void sendSystemEvent(int eventId, String action, String label, String orderId, String sku,
                                 String itemName, double price, int quantity, String currency, boolean isSandbox,
                                 EventApiListener listener) {

        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }

        EventApiRequest request = new EventApiRequest(eventId, action, label, orderId, sku, itemName,
                price, quantity, currency, isSandbox, listener);

        OmotenashiApiWaitTask task = new OmotenashiApiWaitTask(request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION), true, ReadTimeout.LONG);

        request.doSend(task, false);
    }

    @Override
    public ApiRequestBody getBody() {
        return mRequestBody;
    }

    @Override
    public ApiRequestHeader getHeader() {
        // A new header object is built on each call, so its event date is the time getHeader runs,
        // not the time the request was constructed.
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public ApiRequestUrl getUrl() {
        return mRequestUri;
    }

    /**
     * Each callback runs the superclass handling first and then notifies the listener, if one was
     * given. Error and fatal outcomes both report false.
     */
    @Override
    public void onRequestError(String error) {
        super.onRequestError(error);

        if (mListener != null) {
            mListener.onRequestResult(false);
        }
    }

    @Override
    public void onRequestFatal(Exception e) {
        super.onRequestFatal(e);

        if (mListener != null) {
            mListener.onRequestResult(false);
        }
    }

    @Override
    public void onRequestSuccess(String responseBody) {
        super.onRequestSuccess(responseBody);

        if (mListener != null) {
            mListener.onRequestResult(true);
        }
    }
}
