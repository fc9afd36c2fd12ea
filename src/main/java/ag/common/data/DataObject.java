/*
 * Base data item whose id is 0 unless a subclass overrides it.
 */
package ag.common.data;

public class DataObject extends ResponseObject {


	@Override
	public long getId() {
		return 0;
	}


	public interface Loader extends LoaderResult {
		 void onLoad(DataObject[] data);

	}
}
