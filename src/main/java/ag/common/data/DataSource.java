/*
 * Static facade that sends API requests through a swappable HTTPTransport owned by a lazily
 * created singleton. Most static methods call init and then delegate to the active transport;
 * setTransport swaps it and restoreTransport puts back the base transport created with the
 * singleton. callCache looks in CacheControl under the current profile id before going to the
 * network and stores successful responses there. Asynchronous GET calls return a dataClient that
 * can cancel the underlying transport request.
 */
package ag.common.data;

import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.data.HTTPTransport.client;
import ag.common.data.ResponseObject.LoaderAll;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class DataSource {

    private static final String TAG = "DataSource";
    private static DataSource dataSource;
    /**
     * Kept separately so restoreTransport can return to it after another transport was installed.
     */
    private final HTTPTransport mBaseTransport = new HTTPTransport();
    /**
     * Read at the moment of each call, so swapping it affects only requests made afterwards.
     */
    private HTTPTransport mTransport;

    /**
     * May return a transport installed with setTransport instead of the base one.
     */
    public static HTTPTransport getTransport() {
        init();
        return dataSource.mTransport;
    }


    /**
     * Does not call init, so some other static method must have created the singleton first, or
     * dataSource is null here.
     */
    public static void setTransport(HTTPTransport transport) {
        dataSource.setHTTPTransport(transport);
    }

    /**
     * Устанавливает транспорт, через который выполняются запросы
     *
     * @param handler транспорт запросов
     */
    public void setHTTPTransport(HTTPTransport handler) {
        mTransport = handler;
    }

    /**
     * Восстанавливает первоначальное состояние обработчика
     */
    public static void restoreTransport() {
        setTransport(dataSource.mBaseTransport);
    }


    private DataSource() {

        setHTTPTransport(mBaseTransport);
    }

    private static void init() {
        if (dataSource == null)
            dataSource = new DataSource();

    }

    /**
     * Returns the transport's synchronous result directly.
     */
    public static String callSync(String[] process, Map<String, String> params) {
        init();
        return dataSource.callApiSync(process, params);

    }

    private String callApiSync(String[] process, Map<String, String> params) {
        return mTransport.apiSync(process, params);
    }


    public static dataClient call(String[] process, boolean cancelPrev, ResponseObject.LoaderAll dataLoader, Map<String, String> params) {
        init();

        return dataSource.callApi(process, cancelPrev, dataLoader, params);
    }

    /**
     * Same as the four-argument call with cancelPrev set to true.
     */
    public static dataClient call(String[] process, LoaderAll dataLoader, Map<String, String> params) {
        init();
        return dataSource.callApi(process, true, dataLoader, params);
    }

    /**
     * Возвращает данные с сервера, но перед этим пытается просмотреть кеш
     * <p>
     * при удачном ответе помещается в кеш
     *
     * @param process    путь к ресурсу
     * @param dataLoader класс обработчик ответа
     * @param params     параметры
     * @param cancelPrev отменить предыдущие загрузки
     * @return клиент обработки ответа
     */
    public static dataClient callCache(String[] process, LoaderAll dataLoader, Map<String, String> params, boolean cancelPrev) {
        // Passes a 1 ms lifetime, so an entry is returned only if read in the same millisecond it
        // was saved; a value of 0 would select CacheStorage's default instead.
        return callCache(process, dataLoader, params, cancelPrev, 1);
    }

    /**
     * @param process    путь к ресурсу
     * @param loader     класс обработчик ответа
     * @param params     параметры
     * @param cancelPrev отменить предыдущие
     * @param cacheTime  время кеширования в миллисекундах,
     *                   0 если нужно значение по умолчанию
     * @return клиент обработки запроса, или заглушку, если данные найдены в кеше
     */
    public static dataClient callCache(String[] process, final LoaderAll loader, Map<String, String> params, boolean cancelPrev, final long cacheTime) {
        init();
        // Without a current profile the owner is the empty string, so entries are separated per
        // profile id.
        String own = (Profiles.current == null) ? "" : Profiles.current.id;
        Log.i(TAG, "cache:" + own);
        String data = CacheControl.getKeys(own, process);
        Log.i(TAG, "cache:" + own + " data:" + (data == null));
        if (data == null) {
            final String[] p = process;
            final String ownen = own;
            // Wraps the caller's loader so a successful response is cached before being forwarded;
            // errors are passed on without caching.
            return dataSource.callApi(process, cancelPrev, new LoaderAll() {
                @Override
                public void onLoad(String data) {
                    Log.i(TAG, "cache: put:" + ownen);
                    CacheControl.putKeys(ownen, p, data, cacheTime);
                    if (loader != null) loader.onLoad(data);
                }

                @Override
                public void onError(int errorCode, Message message) {
                    if (loader != null) loader.onError(errorCode, message);

                }
            }, params);

        } else {
            // On a hit the loader runs synchronously, before this method returns, and the returned
            // dataClient has no client, so cancel does nothing.
            if (loader != null) loader.onLoad(data);
            return new dataClient();
        }
    }

    public static dataClient call(String[] process, LoaderAll dataLoader, Map<String, String> params, boolean cancelPrev) {
        init();



        return dataSource.callApi(process, cancelPrev, dataLoader, params);
    }

    public static void post(String[] process, LoaderAll dataLoader, Map<String, String> params) {
        init();
        dataSource.postApi(process, dataLoader, params);
    }

    public static void post(String[] process, LoaderAll dataLoader, Object object) {
        init();
        dataSource.postApi(process, dataLoader, object);
    }

    public static void post(String url, LoaderAll dataLoader, Object object, boolean handled) {
        // levelCheck defaults to 0.
        post(url, dataLoader, object, handled, 0);
    }

    public static void post(String url, LoaderAll dataLoader, Object object, boolean handled, int levelCheck) {
        init();
        dataSource.postUrl(url, dataLoader, object, handled, levelCheck);
    }

    public static void post(String[] process, LoaderAll dataLoader, Object object,
                            boolean handled) {
        init();
        dataSource.postApi(process, dataLoader, object, handled);
    }

    /**
     * Отправляет кастомную информацию
     *
     * @param process    путь к ресурсу
     * @param dataLoader класс обработчик ответа
     * @param object     данные
     * @param params     параметры
     */
    public static void post(String[] process, LoaderAll dataLoader, Object object, Map<String, String> params) {
        init();
        dataSource.postApi(process, dataLoader, object, params);
    }

    public static void patchFile(String[] process, LoaderAll dataLoader, RequestParams params) {
        init();
        dataSource.patchFileApi(process, dataLoader, params);
    }

    public static void patch(String[] process, LoaderAll dataLoader, Object object) {
        init();
        dataSource.patchApi(process, dataLoader, object);
    }

    public static void patch(String[] process, LoaderAll dataLoader, Map<String, String> params) {
        // Delegates with null headers.
        patch(process, dataLoader, params, null);
    }

    /**
     * Отправляет кастомную информацию
     *
     * @param process    путь к ресурсу
     * @param dataLoader класс обработчик ответа
     * @param params     параметры
     * @param headers    заголовки
     */
    public static void patch(String[] process, LoaderAll dataLoader, Map<String, String> params,
                             Map<String, String> headers) {
        init();
        dataSource.patchApi(process, dataLoader, params, headers);
    }

    public static void delete(String[] process, LoaderAll dataLoader) {
        init();
        dataSource.deleteApi(process, dataLoader);
    }

    private void patchApi(String[] process, LoaderAll dataLoader, Map<String, String> object,
                          Map<String, String> headers) {
        // The parameter map is wrapped in RequestParams before reaching the transport.
        mTransport.patch(process, new RequestParams(object), dataLoader, headers);

    }

    private void patchApi(String[] process, LoaderAll dataLoader, Object object) {
        mTransport.patch(process, object, dataLoader);

    }

    private void patchFileApi(String[] process, LoaderAll dataLoader, RequestParams object) {
        mTransport.patchFile(process, object, dataLoader);

    }


    private dataClient callApi(String[] process, boolean cancelPrev, LoaderAll dataLoader, Map<String, String> params) {
        // Keeps the transport's client so the caller can cancel the request later.
        return new dataClient(mTransport.api(process, cancelPrev, dataLoader, params));
    }

    private void postUrl(String url, LoaderAll dataLoader, Object object, boolean handled, int levelCheck) {
        mTransport.post(url, dataLoader, object, handled, levelCheck);
    }

    private void postApi(String[] process, LoaderAll dataLoader, Map<String, String> params) {
        mTransport.post(process, dataLoader, params);
    }

    private void postApi(String[] process, LoaderAll dataLoader, Object object, Map<String, String> params) {
        mTransport.post(process, dataLoader, object, params);
    }

    private void postApi(String[] process, LoaderAll dataLoader, Object object) {
        // handled defaults to true.
        postApi(process, dataLoader, object, true);
    }

    private void postApi(String[] process, LoaderAll dataLoader, Object object, boolean handled) {
        mTransport.post(process, dataLoader, object, handled);
    }
    private void deleteApi(String[] process, LoaderAll dataLoader) {
        mTransport.delete(process, dataLoader);
    }

    /**
     * Holds the transport client of one request; client is null when the answer came from the
     * cache.
     */
    public static class dataClient {

        final client client;

        public dataClient() {
            client = null;
        }

        dataClient(client client) {
            this.client = client;
        }

        public void cancel() {
            if (client != null)
                client.cancel();
        }
    }
}
