/*
 * Styles each leanback row header as it is bound. The title view gets a scaled text size and left
 * padding, upper-case text, zero margins and an Open Sans semibold face, and it is hidden when it
 * has no text. The last bound title view is kept in mTitleView. With several rows it refers to
 * whichever header was bound most recently.
 */
package ag.a24h.general.presenter.row;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;

public class HomeHeaderPresenter extends RowHeaderPresenter {
        private static final String TAG = HomeHeaderPresenter.class.getCanonicalName();

        public ViewHolder getViewHolder() {
                return viewHolder;
        }

        protected ViewHolder viewHolder;
        /**
         * Overwritten on every bind, and null until the first onBindViewHolder call.
         */
        private RowHeaderView mTitleView;

        public  RowHeaderView getTitleView() {
                return mTitleView;
        }

        public HomeHeaderPresenter() {
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
                // The superclass sets the row title first, so the empty-text check below sees the
                // bound text.
                super.onBindViewHolder(holder, item);
                final View view = holder.view;
                if (view instanceof RowHeaderView) {
                        final RowHeaderView vv =  (RowHeaderView) holder.view;
                }
                mTitleView = (RowHeaderView) holder.view.findViewById(R.id.row_header);
                mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));

                mTitleView.setPadding(GlobalVar.scaleVal(90),0,0,0);
                mTitleView.setAllCaps( true );
                final ViewGroup.LayoutParams layoutParams = holder.view.getLayoutParams();
                // Requires the header's parent to be a LinearLayout; any other layout params type
                // throws ClassCastException.
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
                lp.setMargins(0,0,0,0);

                // API 26 and later load the font from resources and then apply bold on top of it.
                // Older versions read the TTF from assets only when an activity is available. A
                // load failure there is printed and leaves the previous typeface.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final Typeface typeface =  WinTools.CurrentActivity().getResources().getFont(ag.a24h.R.font.opensans_semibold);
                        mTitleView.setTypeface(typeface);
                        mTitleView.setTypeface(mTitleView.getTypeface(), Typeface.BOLD);
                } else if( WinTools.getActivity() != null)  {
                        try {
                                final  Typeface typeface = Typeface.createFromAsset(WinTools.CurrentActivity().getAssets(), "fonts2/OpenSans-Semibold.ttf");
                                mTitleView.setTypeface(typeface);
                        } catch (final RuntimeException e) {
                                e.printStackTrace();
                        }

                }

                // TODO: если нет заголовка то убираю!!!! но нужно это отрабатывать в том методе когда заполняется
            if( mTitleView.getText().equals("") )
                mTitleView.setVisibility( View.GONE );
            else
                mTitleView.setVisibility( View.VISIBLE);
        }
}
