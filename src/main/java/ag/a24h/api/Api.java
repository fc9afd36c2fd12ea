package ag.a24h.api;

import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

/**
 * Класс доступ к API подборка общих запросов
 */
public class Api {

	/**
	 * This blocks the calling thread. '+' becomes %2B so it is not read as a space; spaces are
	 * left as they are, unlike in search().
	 */
	public static String searchDirect(String find){
		HashMap<String, String> params = new HashMap<>();
		params.put("text", find.replace("+" , "%2B"));
		params.put("limit", String.valueOf(20));

		return DataSource.callSync(new String[]{"search"}, params);
	}

	/**
	 * Поиск  по всему сайту
	 *
	 * @param find      текст запроса
	 * @param delegate  функция  возврата результатов функции
	 * @return DataSource.dataClient задача загрузки информации производиться в разделенном потоке
	 */
	public static DataSource.dataClient search( String find, final SearchResult.Loader delegate){
		return search(find, 0, delegate);
	}

	/**
	 * Поиск по всему сайту с
	 *
	 * @param find      текст запроса
	 * @param offset    стратовая позиция выборки скролинг начало начала страницы по умолчанию 0
	 * @param delegate  функция возврата результатов
	 * @return DataSource.dataClient задача загрузки информации производиться в разделенном потоке
	 */
	public static DataSource.dataClient search(final String find, int offset, final SearchResult.Loader delegate ){

		HashMap<String, String> params = new HashMap<>();
		// The order matters: '+' is escaped first and spaces become '+' after. For example "c++ x"
		// becomes "c%2B%2B+x"; reversing the steps would turn the spaces into %2B too.
		params.put("text", find.replace("+" , "%2B").replace(" ", "+"));
		params.put("limit", String.valueOf(20));
		params.put("offset", String.valueOf(offset));

		return DataSource.call(new String[]{"search"}, new ResponseObject.LoaderAll() {

			@Override
			public void onLoad(final String json_string) {
				try {
					Gson gson = new Gson();

					SearchResult[] items = gson.fromJson(json_string, SearchResult[].class);
					if (delegate != null)
						delegate.onLoad(find, items);
				} catch (IllegalStateException|JsonSyntaxException e) {
					if (delegate != null)
						delegate.onError(-1, new Message(new Message.Error(e.getMessage())));
				}
			}

			@Override
			public void onError(int status_code, Message error) {
				if (delegate != null)
					delegate.onError(status_code, error);
			}
		}, params);

	}

	/**
	 * This blocks the calling thread. It returns an empty array without a token or when parsing
	 * throws, and null on a NullPointerException.
	 */
	public static Program[] programsRecommendedDirect() {
		try {
			if (!HTTPTransport.tokenExist())
				return new Program[0];
			Program[] programs = new Program[]{};
			try {
				String  json = DataSource.callSync(new String[]{"users", "self", "programs", "recommended"}, null);
				Gson gson = new Gson();
				programs = gson.fromJson(json, Program[].class);
			} catch (JsonSyntaxException | UnsupportedOperationException| NoSuchFieldError | AbstractMethodError e ) {
					e.printStackTrace();
			}
			return programs;
		} catch (NullPointerException e) {
			return  null; //null data in error occurs
		}
	}
}
