/*
 * Leanback ObjectAdapter over a plain DataObject array, with stable ids taken from each item's
 * getId. setDataIndex wraps every item in a DataView that carries its index, row and copied id,
 * then hands the array to setData. setData and add replace the array and notify observers; setData
 * does so while key events are blocked through WinTools.
 */
package ag.common.data;

import ag.common.tools.WinTools;

import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

public class DataObjectAdapter extends ObjectAdapter {
	private final String TAG = "DataObjectAdapter";
	private DataObject[] mItems;
	private final DataSource.dataClient dataClient = null;



	public class DataView extends DataObject {
		public final int position;
		public final DataObject object;
		public final int row;
		public long id;


		/**
		 * Wraps a source item with its index and row. DataView.getId returns the source id,
		 * kept in the id field.
		 */
		DataView(int position, int row, DataObject ob) {
			this.position = position;
			this.object = ob;
			this.row = row;
		}

		@Override
		public long getId() {
			return id;
		}
	}





	public DataObjectAdapter() {
		super();
		setHasStableIds(true);

	}

	public DataObjectAdapter(PresenterSelector presenterSelector) {
		super(presenterSelector);
		setHasStableIds(true);
	}

	/**
	 * Positions past the end give a null item and so NO_ID.
	 */
	@Override
	public long getId(int position) {
		Object o = get(position);
		if ((o == null) || !(o instanceof DataObject)) {
			return NO_ID;
		}
		return ((DataObject)o).getId();
	}

	/**
	 * Linear search returning the first match, so items sharing an id, such as several with the
	 * default 0, all map to the earliest index; -1 when nothing matches or no array is set.
	 */
	public int getPosition(long id) {
		DataObject[] items = mItems;
		if (items != null) {
			int position = 0;
			for (DataObject item : items) {
				if (item.getId() == id) {
					return position;
				}
				position += 1;
			}
		}
		return -1;
	}

	@Override
	public int size() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public Object get(int position) {
		return mItems != null && position < mItems.length ? mItems[position] : null;
	}

	public void setDataIndex(DataObject[] data) {
		setDataIndex(0, data);
	}

	/**
	 * A null array is ignored and the previous items stay. Example: three items with row 2 become
	 * DataViews at positions 0, 1 and 2, all with row 2.
	 */
	public void setDataIndex(int row, DataObject[] data) {
		if (data == null) return;
		int i = 0;
		DataView[] d = new DataView[data.length];
		for (DataObject el : data) {
			// i is incremented inside the constructor call, so i - 1 refers to the view just
			// created.
			d[i] = new DataView(i++, row, el);
			d[i - 1].id = el.getId();
		}
		setData(d);
	}


	/**
	 * Key events are blocked only while observers are notified; the finally block unblocks them
	 * even when notifyChanged throws IllegalStateException, which is printed and swallowed.
	 */
	public void setData(DataObject[] items)   {
		mItems = items;

		try {
            WinTools.blockKeyEvents(true);
            notifyChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }finally {
            WinTools.blockKeyEvents(false);
        }



	}

	/**
	 * Copies into a new array one longer per call, then notifies without blocking key events.
	 */
	public void add(DataObject item) {
		DataObject[] n = new DataObject[size() + 1];
		if (mItems != null && size() > 0)
			System.arraycopy(mItems, 0, n, 0, size());

		n[size()] = item;
		mItems = n;
		notifyChanged();
	}

	public void notifyChangedData() {
		notifyChanged();
	}

	public DataObject[] getData() {

		return mItems;
	}


	public void update() {
		Log.i(TAG, "update:" + getClass().getName());
	}
}
