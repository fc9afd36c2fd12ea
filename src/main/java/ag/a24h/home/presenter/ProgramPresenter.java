/*
 * Binds program cards showing a name and a wide image; items must be DataView wrappers. A click
 * opens the program through HomeAtvFragment.self.showProgram. Click and focus each send a Metrics
 * event whose prefix depends on the program's isHistory flag.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class ProgramPresenter extends Presenter {
    final static private String TAG = "ProgramPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_history, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object row) {
        DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) row;
        Program program = (Program) dw.object;
        // The one-based position comes first and the row second, so position 0 in row 2 gives
        // "_1_2_".
        String pos = "_" + (dw.position+1) + "_" + dw.row + "_";

        String name = program.name;
        TextView tv = holder.view.findViewById(R.id.name);
        tv.setText( name );
        holder.view.setOnFocusChangeListener(( v, focus )-> {
            View border = holder.view.findViewById(R.id.border);
            border.setVisibility(focus ? View.VISIBLE : View.GONE);
            // The name's selected state is kept in step with the card's focus.
            tv.setSelected( focus );
            if ( focus ){
                Metrics.event((program.isHistory ? "history_program" : "promo_program") + pos +"focus", program.getId());
            }
        });
        ImageView image = holder.view.findViewById(R.id.image);
        int w = GlobalVar.scaleVal(235);
        int h = GlobalVar.scaleVal(132);
        // An explicit cover wins; only when it is null is the "wide" image used.
        String img = program.cover == null ? program.getImage("wide") : program.cover;
        if ( img != null && ! img.isEmpty()) {
            // Asks the server for a 235x132 design-unit crop at screen scale.
            img = img + "?w=" + w +"&h=" + h+"&crop=true";
            Log.i(TAG, "cinema img:"+img);

            Picasso.get().load( img ).noFade().into(image);
        } else {
            // Cancelling keeps a pending load for a previous program from filling this recycled
            // view after it is cleared.
            Picasso.get().cancelRequest(image);
            image.setImageDrawable(null);
        }
        holder.view.setOnClickListener((v) -> {
                // The program is opened before the click event is logged.
                HomeAtvFragment.self.showProgram(program.getId());
                Metrics.event((program.isHistory ? "history_program" : "promo_program") + pos +"click", program.getId());
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Nothing
    }
}
