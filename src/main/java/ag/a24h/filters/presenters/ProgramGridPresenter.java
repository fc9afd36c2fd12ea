/*
 * Binds Program items into leanback grid cards. onCreateViewHolder inflates one card layout per
 * holder, and onBindViewHolder fills it in. On bind, the program's grid image is loaded through
 * Picasso with scaled size and crop query parameters, and the program name is shown. The bind also
 * installs a focus listener that shows the border and raises the alpha and background of the image
 * and name while the card is focused. Unbind releases nothing.
 */
package ag.a24h.filters.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class ProgramGridPresenter extends Presenter {
    private static final String TAG ="ProgramGridPresenter";


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_product_item, parent, false);
        return new Presenter.ViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        Program program = (Program) item;
        View view = viewHolder.view;
        ImageView v = (ImageView)view.findViewById(R.id.igView);

        String url = program.getImageGrid();
        // A null or empty URL skips the load, clears the image and logs it.
        if (url != null && !url.equals("")) {
            // The requested size is 244x137 passed through GlobalVar.scaleVal, appended after a
            // '?', so a URL u becomes u?w=<scaled 244>&h=<scaled 137>&crop=true.
            url =  url + "?w=" + GlobalVar.scaleVal(244) + "&h=" + GlobalVar.scaleVal(137) + "&crop=true";
            Log.i(TAG, "ProductHolder img:" + url);
            Picasso.get().
                    load(url).
                    into(v);
        }else {
            // Holders are recycled, so a load still pending for an earlier item must be cancelled,
            // or it could finish later and draw the wrong picture into this view.
            Picasso.get().cancelRequest(v);
            v.setImageDrawable(null);
            Log.i(TAG, "ProductHolder empty image");
        }

        TextView text = (TextView) view.findViewById(R.id.guideName);
        // Alpha and background are set from the current focus state at bind time, so a recycled
        // view that already has focus looks right; the border is only changed by the listener.
        view.findViewById(R.id.igView).setAlpha(view.isFocused() ? 1.0f : 0.7f);
        view.findViewById(R.id.guideName).setAlpha(!view.isFocused() ? 0.7f : 1.0f);
        v.setBackgroundColor(view.getResources().getColor(view.isFocused() ? R.color.title_text_color : R.color.transparent));

        text.setText(program.name);
        // A new listener replaces the old one on every bind and captures this holder's views.
        view.setOnFocusChangeListener((v1, hasFocus) -> {
            view.findViewById(R.id.border).setVisibility(hasFocus? View.VISIBLE: View.GONE);
            view.findViewById(R.id.guideName).setAlpha(hasFocus? 1.0f: 0.7f);
            view.findViewById(R.id.igView).setAlpha(!hasFocus? 0.7f: 1.0f);
            v.setBackgroundColor(view.getResources().getColor(hasFocus ? R.color.title_text_color : R.color.transparent));
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

}
